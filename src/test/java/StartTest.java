/*
 * Checks what Editor.start() leaves on a first launch: the demo scene open with its five entries,
 * demo.scene listed and visible in the Project tab, and the demo camera framing the other demo
 * objects. One test points the project root at a plain file so that loadScene cannot create its
 * scene file, then checks that the editor stops after one error and has no current scene.
 */
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.awt.geom.Rectangle2D;
import java.io.File;
import java.util.ArrayList;
import java.util.List;
import javax.swing.tree.TreeNode;
import org.junit.jupiter.api.Test;

class StartTest {
    @Test
    void startOpensTheDemoScene() throws Exception {
        Editor.start();
        assertTrue(Editor.frame().getTitle().endsWith("demo.scene"), Editor.frame().getTitle());
        TreeNode root = (TreeNode) Editor.sceneTree().getModel().getRoot();
        List<String> names = new ArrayList<>();
        for (int i = 0; i < root.getChildCount(); i++) names.add(root.getChildAt(i).toString());
        assertEquals(List.of("Assets", "Camera2D", "CharacterBody2D", "Square", "Square Copy"), names);
        assertTrue(new File(Editor.PROJECT, "demo.scene").isFile());
    }

    @Test
    void theProjectTabListsDemoSceneOnAFirstStart() throws Exception {
        Editor.start();
        assertEquals(List.of(new File(Editor.PROJECT, "demo.scene").toString()), Editor.listedAtStart);
        assertTrue(Editor.projectTree().isVisible(new javax.swing.tree.TreePath(Editor.fileNode("demo.scene").getPath())));
    }

    @Test
    void aSceneThatCannotBeMadeLeavesTheEditorWithoutAScene() throws Exception {
        Editor.start();
        // A plain file named blocker replaces the project root, so demo.scene cannot be created
        // under it. loadScene runs on its own thread because it raises a "File Creation Error"
        // dialog that the test must answer. After OK, the thread must end within 3000 ms and
        // currentSceneFile must stay null.
        File root = Editor.get("projectRootDirectory");
        File blocker = new File("blocker");
        assertTrue(blocker.createNewFile() || blocker.isFile());
        Editor.set("projectRootDirectory", blocker);
        Editor.set("currentSceneFile", null);
        Thread loading = new Thread(() -> {
            try { Editor.call("loadScene", new File(blocker, "demo.scene")); } catch (Exception e) { throw new AssertionError(e); }
        });
        try {
            loading.start();
            Editor.answer("File Creation Error", "OK");
            loading.join(3000);
            assertFalse(loading.isAlive(), "a second scene file was tried");
            assertNull(Editor.get("currentSceneFile"));
        } finally {
            // Restoring the root and closing any leftover dialogs lets the following tests start
            // from a normal editor.
            Editor.set("projectRootDirectory", root);
            Editor.closeDialogs();
        }
    }

    @Test
    void theDemoCameraFramesTheDemoObjects() throws Exception {
        Editor.start();
        // These are the bounds recorded at start. Each of the three other demo objects must lie
        // wholly inside the camera's rectangle.
        Rectangle2D camera = Editor.boundsAtStart.get("Camera2D");
        for (String name : List.of("CharacterBody2D", "Square", "Square Copy")) {
            assertTrue(camera.contains(Editor.boundsAtStart.get(name)), name + " outside " + camera);
        }
    }
}
