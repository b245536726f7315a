import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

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
}
