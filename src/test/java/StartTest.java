import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.awt.Component;
import java.awt.Point;
import java.awt.Rectangle;
import java.io.File;
import java.util.ArrayList;
import java.util.List;
import javax.swing.AbstractButton;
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
    void theDemoCameraFramesTheDemoObjectsInGameView() throws Exception {
        Editor.demo();
        AbstractButton game = Editor.toolbar("Game");
        Editor.click(game);
        assertTrue(Main.isGameViewActive);
        Component canvas = Editor.canvas();
        Rectangle view = new Rectangle(0, 0, canvas.getWidth(), canvas.getHeight());
        for (String name : List.of("CharacterBody2D", "Square", "Square Copy")) {
            Main.GameObject o = Editor.object(name);
            Point topLeft = Editor.screen(o.getBounds().getMinX(), o.getBounds().getMinY());
            Point bottomRight = Editor.screen(o.getBounds().getMaxX(), o.getBounds().getMaxY());
            assertTrue(view.contains(topLeft) && view.contains(bottomRight), name + " at " + topLeft + " in " + view);
        }
    }
}
