/*
 * Exercises the Project tab's popup menu against real files under Editor.PROJECT. After each
 * action the test checks both the file system and the project tree. The popup helper opens a
 * node's popup, queues the click on an item, answers the dialog that opens, and then calls
 * Editor.idle(). The refused helper checks the error dialog's message and dismisses it. Rename and
 * delete are also checked against the open scene, whose file name ends the frame title.
 */
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertNotNull;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.awt.Rectangle;
import java.awt.event.MouseEvent;
import java.io.File;
import java.nio.file.Files;
import javax.swing.tree.DefaultMutableTreeNode;
import javax.swing.tree.TreePath;
import org.junit.jupiter.api.BeforeEach;
import org.junit.jupiter.api.Test;

/** The Project tab's popup: new files and folders, rename and delete. */
class ProjectFilesTest {
    @BeforeEach
    void demo() throws Exception { Editor.demo(); }

    /**
     * Opens the popup for node, clicks the item at path with clickLater so the test can go on to
     * answer the named dialog with the typed text and OK, and then calls Editor.idle().
     */
    private static void popup(DefaultMutableTreeNode node, String title, String typed, String... path) throws Exception {
        Editor.clickLater(Editor.item(Editor.popupFor(Editor.projectTree(), node), path));
        Editor.answer(title, typed, "OK");
        Editor.idle();
    }

    private static DefaultMutableTreeNode root() { return Editor.get("projectFilesRootNode"); }

    /**
     * The "Error" dialog must contain a label whose text equals the message exactly. The dialog is
     * then closed with OK and the editor is left idle.
     */
    private static void refused(String message) throws Exception {
        assertNotNull(Editor.find(Editor.dialog("Error"), javax.swing.JLabel.class, l -> message.equals(l.getText())));
        Editor.answer("Error", "OK");
        Editor.idle();
    }

    @Test
    void newFolderScriptAndSceneAreMadeWithTheirExtensionsAndADoubleClickOpensAFolder() throws Exception {
        // The folder keeps the typed name as it is. The script and the scene typed without an
        // extension get .py and .scene, and they are created inside the folder whose node was
        // clicked.
        popup(root(), "New Folder", "levels", "New", "Folder");
        assertTrue(new File(Editor.PROJECT, "levels").isDirectory());
        DefaultMutableTreeNode levels = Editor.fileNode("levels");
        popup(levels, "New Python Script", "tool", "New", "Python Script");
        assertTrue(new File(Editor.PROJECT, "levels/tool.py").isFile());
        assertNotNull(Editor.fileNode("tool.py"));
        popup(levels, "New Scene", "intro", "New", "Scene");
        assertTrue(new File(Editor.PROJECT, "levels/intro.scene").isFile());
        assertNotNull(Editor.fileNode("intro.scene"));
        TreePath path = new TreePath(levels.getPath());
        boolean open = Editor.projectTree().isExpanded(path);
        Rectangle r = Editor.edt(() -> Editor.projectTree().getPathBounds(path));
        // Two rounds of press, release and click, with click counts 1 and then 2, make a
        // double-click on the folder row. The folder must toggle, so it must end in the state
        // opposite to the one it started in.
        for (int clicks = 1; clicks <= 2; clicks++) {
            for (int id : new int[] {MouseEvent.MOUSE_PRESSED, MouseEvent.MOUSE_RELEASED, MouseEvent.MOUSE_CLICKED}) {
                Editor.mouse(Editor.projectTree(), id, r.x + 5, r.y + 5, MouseEvent.BUTTON1, clicks);
            }
        }
        assertEquals(!open, Editor.projectTree().isExpanded(path));

        // Asking for a folder name that already exists is refused. The error dialog is answered
        // through refused, which closes it and then calls idle.
        Editor.clickLater(Editor.item(Editor.popupFor(Editor.projectTree(), root()), "New", "Folder"));
        Editor.answer("New Folder", "levels", "OK");
        refused("Folder already exists.");
    }

    @Test
    void renameKeepsTheOldExtensionRetitlesTheOpenSceneAndRefusesANameInUse() throws Exception {
        File hall = new File(Editor.PROJECT, "hall.scene");
        // taken.scene is written first so that a later rename to "taken" clashes. Renaming hall to
        // "lobby" keeps the .scene extension, moves the file, and retitles the frame because hall
        // is the open scene.
        Files.writeString(new File(Editor.PROJECT, "taken.scene").toPath(), "");
        Editor.newScene("hall");
        Editor.idle();
        popup(Editor.fileNode("hall.scene"), "Rename", "lobby", "Rename");
        assertTrue(new File(Editor.PROJECT, "lobby.scene").isFile());
        assertFalse(hall.exists());
        assertTrue(Editor.frame().getTitle().endsWith("lobby.scene"), Editor.frame().getTitle());

        // Renaming to a name already in use must be refused and must leave lobby.scene in place.
        Editor.clickLater(Editor.item(Editor.popupFor(Editor.projectTree(), Editor.fileNode("lobby.scene")), "Rename"));
        Editor.answer("Rename", "taken", "OK");
        refused("A file/folder with that name already exists.");
        assertTrue(new File(Editor.PROJECT, "lobby.scene").isFile());
    }

    @Test
    void theFilesAndTheOpenSceneOfARenamedFolderAreFollowedAndDeletingTheFolderLoadsTheDemo() throws Exception {
        File attic = new File(Editor.PROJECT, "rooms/attic.scene");
        // The open scene, attic, lives in a folder that is then renamed to "wings". Deleting attic
        // from its new place must still count as deleting the open scene, so the demo scene loads.
        attic.getParentFile().mkdir();
        Files.writeString(attic.toPath(), "");
        Files.writeString(new File(attic.getParentFile(), "hall.scene").toPath(), "");
        Editor.call("refreshProjectFilesTree");
        Editor.click(Editor.item(Editor.popupFor(Editor.projectTree(), Editor.fileNode("attic.scene")), "Open Scene"));
        popup(Editor.fileNode("rooms"), "Rename", "wings", "Rename");
        Editor.clickLater(Editor.item(Editor.popupFor(Editor.projectTree(), Editor.fileNode("attic.scene")), "Delete"));
        Editor.answer("Confirm Deletion", "Yes");
        Editor.idle();
        assertTrue(Editor.frame().getTitle().endsWith(" - demo.scene"), Editor.frame().getTitle());
        // Opening hall.scene from the renamed folder and then deleting the whole folder must also
        // bring the demo scene back.
        Editor.click(Editor.item(Editor.popupFor(Editor.projectTree(), Editor.fileNode("hall.scene")), "Open Scene"));
        assertTrue(Editor.frame().getTitle().endsWith(" - hall.scene"), Editor.frame().getTitle());
        Editor.clickLater(Editor.item(Editor.popupFor(Editor.projectTree(), Editor.fileNode("wings")), "Delete"));
        Editor.answer("Confirm Deletion", "Yes");
        Editor.idle();
        assertTrue(Editor.frame().getTitle().endsWith(" - demo.scene"), Editor.frame().getTitle());
    }

    @Test
    void deletingAFolderDeletesALinkInItButNotWhatTheLinkPointsTo() throws Exception {
        // The folder "outside" is made in the working directory, outside the project, and
        // box/inner is a symbolic link to it. Deleting box must remove box and the link but must
        // leave kept.txt.
        File outside = new File("outside");
        outside.mkdir();
        File kept = new File(outside, "kept.txt");
        Files.writeString(kept.toPath(), "");
        new File(Editor.PROJECT, "box").mkdir();
        Files.createSymbolicLink(new File(Editor.PROJECT, "box/inner").toPath(), outside.getAbsoluteFile().toPath());
        Editor.call("refreshProjectFilesTree");
        Editor.clickLater(Editor.item(Editor.popupFor(Editor.projectTree(), Editor.fileNode("box")), "Delete"));
        Editor.answer("Confirm Deletion", "Yes");
        Editor.idle();
        assertFalse(new File(Editor.PROJECT, "box").exists());
        assertTrue(kept.isFile());
    }

    @Test
    void deleteAsksFirstAndDeletingTheOpenSceneLoadsTheDemo() throws Exception {
        File cellar = new File(Editor.PROJECT, "cellar.scene");
        Editor.newScene("cellar");
        Editor.idle();
        Editor.clickLater(Editor.item(Editor.popupFor(Editor.projectTree(), Editor.fileNode("cellar.scene")), "Delete"));
        // Answering No must keep the file. Answering Yes must remove both the file and its tree
        // node, and because cellar was the open scene the demo scene loads.
        Editor.answer("Confirm Deletion", "No");
        Editor.idle();
        assertTrue(cellar.exists());

        Editor.clickLater(Editor.item(Editor.popupFor(Editor.projectTree(), Editor.fileNode("cellar.scene")), "Delete"));
        Editor.answer("Confirm Deletion", "Yes");
        Editor.idle();
        assertFalse(cellar.exists());
        assertTrue(Editor.fileNode("cellar.scene") == null);
        assertTrue(Editor.frame().getTitle().endsWith("demo.scene"), Editor.frame().getTitle());
    }
}
