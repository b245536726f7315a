/*
 * Checks making, opening and saving scenes through the File menu, the Project tab and direct calls
 * to loadScene. Each action is followed by checks on the file on disk, the frame title, which ends
 * with the open scene's file name, and the scene tree root's children as read by sceneContent. The
 * demo scene, with five top-level entries, is the starting point.
 */
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertNotNull;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.awt.Rectangle;
import java.awt.event.MouseEvent;
import java.io.File;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.List;
import javax.swing.tree.DefaultMutableTreeNode;
import javax.swing.tree.TreeNode;
import javax.swing.tree.TreePath;
import org.junit.jupiter.api.BeforeEach;
import org.junit.jupiter.api.Test;

/** New, open, save and save-as of scenes. */
class ScenesTest {
    @BeforeEach
    void demo() throws Exception { Editor.demo(); }

    private static String title() { return Editor.frame().getTitle(); }

    /**
     * Lists the string form of each child of the scene tree root in order. A new, empty scene
     * gives just Assets and Camera2D.
     */
    private static List<String> sceneContent() {
        TreeNode root = (TreeNode) Editor.sceneTree().getModel().getRoot();
        List<String> names = new ArrayList<>();
        for (int i = 0; i < root.getChildCount(); i++) names.add(root.getChildAt(i).toString());
        return names;
    }

    @Test
    void newSceneAddsTheExtensionListsAndLoadsTheScene() throws Exception {
        // A name typed without an extension gets .scene added.
        Editor.newScene("level1");
        Editor.idle();
        assertTrue(new File(Editor.PROJECT, "level1.scene").isFile());
        assertNotNull(Editor.fileNode("level1.scene"));
        assertTrue(title().endsWith("level1.scene"), title());
        assertEquals(List.of("Assets", "Camera2D"), sceneContent());

        // A name that already ends in .scene, in any letter case, is kept as typed, with no second
        // extension added.
        Editor.newScene("Level3.SCENE");
        Editor.idle();
        assertTrue(new File(Editor.PROJECT, "Level3.SCENE").isFile());
        assertTrue(title().endsWith(" - Level3.SCENE"), title());
    }

    @Test
    void newSceneAsksBeforeAnExistingFileIsReplaced() throws Exception {
        File other = new File(Editor.PROJECT, "other.scene");
        // other.scene holds "old" so that refusing can be seen to leave it untouched. Answering
        // Yes replaces it with an empty file and loads it as a new scene.
        Files.writeString(other.toPath(), "old");
        Editor.newScene("other");
        Editor.answer("Confirm Overwrite", "No");
        Editor.idle();
        assertEquals("old", Files.readString(other.toPath()));
        assertTrue(title().endsWith("demo.scene"));

        Editor.newScene("other.scene");
        Editor.answer("Confirm Overwrite", "Yes");
        Editor.idle();
        assertEquals("", Files.readString(other.toPath()));
        assertTrue(title().endsWith("other.scene"), title());
        assertEquals(List.of("Assets", "Camera2D"), sceneContent());
    }

    @Test
    void aDoubleClickOrOpenSceneLoadsASceneAndOtherFilesAreRefused() throws Exception {
        Files.writeString(new File(Editor.PROJECT, "room.scene").toPath(), "");
        Editor.call("refreshProjectFilesTree");
        DefaultMutableTreeNode room = Editor.fileNode("room.scene");
        Editor.select(Editor.projectTree(), room);
        // The double-click is sent as a single MOUSE_CLICKED event with click count 2, at a point
        // inside the selected row.
        Rectangle r = Editor.projectTree().getPathBounds(new TreePath(room.getPath()));
        Editor.mouse(Editor.projectTree(), MouseEvent.MOUSE_CLICKED, r.x + 5, r.y + 5, MouseEvent.BUTTON1, 2);
        assertTrue(title().endsWith("room.scene"), title());

        Editor.click(Editor.item(Editor.popupFor(Editor.projectTree(), Editor.fileNode("demo.scene")), "Open Scene"));
        assertTrue(title().endsWith("demo.scene"), title());
        assertEquals(5, sceneContent().size());

        File notes = new File(Editor.PROJECT, "notes.txt");
        Files.writeString(notes.toPath(), "");
        // loadScene is called directly on a .txt file. It must log "Load Scene Error" to the
        // console and keep the demo scene with its five entries.
        Editor.call("loadScene", notes);
        assertTrue(Editor.consoleText().contains("Load Scene Error"));
        assertTrue(title().endsWith("demo.scene"), title());
        assertEquals(5, sceneContent().size());
    }

    @Test
    void saveAndSaveAsOnlyReportTheSaveAndSaveAsAsksBeforeReplacing() throws Exception {
        // Save is checked only through the console, which must show the target path and the
        // "Simulated save complete" line.
        Editor.click(Editor.menu("File", "Save Scene"));
        String console = Editor.consoleText();
        assertTrue(console.contains("Saving scene to: " + new File(Editor.PROJECT, "demo.scene").getAbsolutePath()));
        assertTrue(console.contains("Simulated save complete for: demo.scene"));

        Editor.clickLater(Editor.menu("File", "Save Scene As..."));
        // Choosing the existing demo.scene asks for confirmation, and No keeps demo.scene open.
        Editor.choose("Save Scene As", new File(Editor.PROJECT, "demo.scene").getAbsoluteFile());
        Editor.answer("Confirm Save As", "No");
        Editor.idle();
        assertTrue(title().endsWith("demo.scene"));

        Editor.clickLater(Editor.menu("File", "Save Scene As..."));
        // Choosing "copy1", which has no extension, saves as copy1.scene and makes it the open
        // scene.
        Editor.choose("Save Scene As", new File(Editor.PROJECT, "copy1").getAbsoluteFile());
        Editor.idle();
        assertTrue(title().endsWith("copy1.scene"), title());
        assertTrue(Editor.consoleText().contains("Simulated save complete for: copy1.scene"));
    }
}
