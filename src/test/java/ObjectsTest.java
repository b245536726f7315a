/*
 * Drives the editor through Editor's helpers to check how scene objects are added, picked on the
 * canvas, dragged, copied, cut, duplicated and pasted. Results are read back from
 * Main.gameObjects, Main.selectedObject and the scene tree. Every test starts from the scene
 * Editor.demo() builds, so the names and coordinates asserted below come from that scene. The two
 * helpers count objects by name and fetch the scene tree root's last child, which is where new and
 * pasted objects are expected to land.
 */
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertNotNull;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertSame;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.awt.Point;
import java.awt.event.MouseEvent;
import java.awt.geom.Point2D;
import java.awt.geom.Rectangle2D;
import javax.swing.JComponent;
import javax.swing.JPopupMenu;
import javax.swing.tree.DefaultMutableTreeNode;
import org.junit.jupiter.api.BeforeEach;
import org.junit.jupiter.api.Test;

/** Adding, selecting, moving, editing and renaming objects. */
class ObjectsTest {
    /**
     * Runs before every test, so each starts from the same scene and no test sees the objects,
     * selection or copied object left by another.
     */
    @BeforeEach
    void demo() throws Exception { Editor.demo(); }

    /**
     * Counts the entries in Main.gameObjects whose name equals the given one. It is used to prove
     * that a cut and paste leaves exactly one object of that name rather than a copy beside the
     * original.
     */
    private static long count(String name) {
        return Main.gameObjects.stream().filter(o -> o.getName().equals(name)).count();
    }

    /**
     * Returns the user object of the root's last child, so a test can check that an added or
     * pasted object was appended at the end of the tree. getLastChild throws if the root has no
     * children.
     */
    private static Object last() {
        DefaultMutableTreeNode root = (DefaultMutableTreeNode) Editor.sceneTree().getModel().getRoot();
        return ((DefaultMutableTreeNode) root.getLastChild()).getUserObject();
    }

    @Test
    void addedObjectsAreCentredNamedFreelySelectedAndListed() throws Exception {
        // The demo scene already holds "Square" and "Square Copy", so the first added square is
        // given the next free name, "Square Copy 2".
        Editor.click(Editor.menu("GameObject", "Add Square"));
        Main.GameObject square = Main.selectedObject;
        assertEquals("Square Copy 2", square.getName());
        assertSame(square, last());
        // This is the world point under the canvas centre. Each added shape's bounds must be
        // centred on it within 1e-9, whatever the shape's size.
        Point2D centre = Editor.call("screenToWorld", new Point(Editor.canvas().getWidth() / 2, Editor.canvas().getHeight() / 2));
        for (String shape : new String[] {"Square", "Circle", "Triangle"}) {
            Editor.click(Editor.menu("GameObject", "Add " + shape));
            assertEquals(centre.getX(), Main.selectedObject.getBounds().getCenterX(), 1e-9, shape);
            assertEquals(centre.getY(), Main.selectedObject.getBounds().getCenterY(), 1e-9, shape);
        }

        // A label gets its plain name "Label" because no object in the scene has that name yet.
        Editor.click(Editor.menu("UI", "Add Label"));
        assertEquals("Label", Main.selectedObject.getName());
        // Adding through the popup of the root node "Scene" must behave like the menu. The
        // triangle is named "Triangle Copy" because a "Triangle" was added above, it is placed at
        // the canvas centre, and it goes last in the tree.
        Editor.click(Editor.item(Editor.popupFor(Editor.sceneTree(), Editor.sceneNode("Scene")), "Add Basic Shape", "Triangle"));
        assertEquals("Triangle Copy", Main.selectedObject.getName());
        assertEquals(centre.getX(), Main.selectedObject.getBounds().getCenterX(), 1e-9);
        assertSame(Main.selectedObject, last());
    }

    @Test
    void theFirstCameraBecomesTheActiveOneAndDeletingItHandsTheRoleOn() throws Exception {
        // The demo's own camera is the active one from the start, and adding a second camera must
        // not take that role from it.
        Main.GameObject first = Editor.object("Camera2D");
        Editor.click(Editor.menu("GameObject", "Add Camera2D"));
        Main.GameObject second = Main.selectedObject;
        assertEquals("Camera2D Copy", second.getName());
        assertSame(first, Editor.get("activeGameCamera"));

        // Deleting the active camera hands the role to the remaining camera. Deleting that one
        // leaves no active camera, and the next camera added becomes active at once.
        Editor.delete("Camera2D");
        assertSame(second, Editor.get("activeGameCamera"));
        Editor.delete("Camera2D Copy");
        assertNull(Editor.get("activeGameCamera"));
        Editor.click(Editor.menu("GameObject", "Add Camera2D"));
        assertSame(Main.selectedObject, Editor.get("activeGameCamera"));
    }

    @Test
    void aClickSelectsTheLaterObjectAndADragKeepsTheGrabPoint() throws Exception {
        // The character is moved to (310, 190) so that it overlaps the platform at world (320,
        // 205). The click there must pick the platform, which comes later in the object list, and
        // the scene tree must select the same object.
        Main.GameObject platform = Editor.object("Square Copy");
        Main.GameObject character = Editor.object("CharacterBody2D");
        character.setX(310);
        character.setY(190);
        Point p = Editor.screen(320, 205);
        Editor.mouse(Editor.canvas(), MouseEvent.MOUSE_PRESSED, p.x, p.y, MouseEvent.BUTTON1, 1);
        Editor.mouse(Editor.canvas(), MouseEvent.MOUSE_RELEASED, p.x, p.y, MouseEvent.BUTTON1, 1);
        assertSame(platform, Main.selectedObject);
        assertSame(platform, ((DefaultMutableTreeNode) Editor.sceneTree().getLastSelectedPathComponent()).getUserObject());

        // The drag is 30 right and 40 down from the grab point. At one screen pixel per world unit
        // this takes the platform from (300, 200) to (330, 240).
        Editor.drag(Editor.canvas(), MouseEvent.BUTTON1, p.x, p.y, p.x + 30, p.y + 40);
        assertEquals(330, platform.getX(), 1e-9);
        assertEquals(240, platform.getY(), 1e-9);
        // The grab point, moved by the same drag, must still fall inside the platform. The
        // inspector's position field must show the new coordinates as "330.0, 240.0".
        Point moved = Editor.screen(350, 245);
        assertTrue(platform.getBounds().contains(Editor.<Point2D>call("screenToWorld", moved)));
        assertEquals("330.0, 240.0", Editor.<javax.swing.JTextField>find(Editor.get("rightPanel"),
                javax.swing.JTextField.class, f -> "prop_position".equals(f.getName())).getText());
    }

    @Test
    void theGizmoArrowsMoveAlongOneAxisAndEmptySpaceClearsTheSelection() throws Exception {
        Main.GameObject platform = Editor.object("Square Copy");
        // Selecting the platform shows its gizmo. A point 20 units right of the centre grabs the
        // red arrow, which allows motion along x only. The 40-pixel vertical part of the drag is
        // dropped, so x goes from 300 to 325 and y stays 200.
        Editor.select(Editor.sceneTree(), Editor.sceneNode("Square Copy"));
        Point2D c = platform.getCenterWorld();
        Point red = Editor.screen(c.getX() + 20, c.getY());
        Editor.drag(Editor.canvas(), MouseEvent.BUTTON1, red.x, red.y, red.x + 25, red.y + 40);
        assertEquals(325, platform.getX(), 1e-9);
        assertEquals(200, platform.getY(), 1e-9);

        c = platform.getCenterWorld();
        // A point 20 units along y from the new centre grabs the green arrow, which allows motion
        // along y only. The -30 horizontal part is dropped, so y goes from 200 to 215 and x stays
        // 325.
        Point green = Editor.screen(c.getX(), c.getY() + 20);
        Editor.drag(Editor.canvas(), MouseEvent.BUTTON1, green.x, green.y, green.x - 30, green.y + 15);
        assertEquals(325, platform.getX(), 1e-9);
        assertEquals(215, platform.getY(), 1e-9);

        // A point 40 units left of the camera's bounds at world y 20 is used as empty space.
        // Clicking it must clear the selection in Main and in the scene tree, and must hide the
        // right panel.
        Rectangle2D camera = Editor.object("Camera2D").getBounds();
        Point empty = Editor.screen(camera.getMinX() - 40, 20);
        Editor.mouse(Editor.canvas(), MouseEvent.MOUSE_PRESSED, empty.x, empty.y, MouseEvent.BUTTON1, 1);
        Editor.mouse(Editor.canvas(), MouseEvent.MOUSE_RELEASED, empty.x, empty.y, MouseEvent.BUTTON1, 1);
        assertNull(Main.selectedObject);
        assertEquals(0, Editor.sceneTree().getSelectionCount());
        assertFalse(((JComponent) Editor.get("rightPanel")).isVisible());
    }

    @Test
    void aCopyPastesANewObjectAtTheCopiedPositionPlusTenEachTime() throws Exception {
        // Each paste creates a new object with the next free name, placed ten past the copied
        // object's position, here (60, 310). The second paste lands at the same spot, so the
        // offset is measured from the copied object and not from the previous paste.
        Editor.select(Editor.sceneTree(), Editor.sceneNode("Square"));
        Editor.click(Editor.menu("Edit", "Copy"));
        Editor.click(Editor.menu("Edit", "Paste"));
        assertEquals("Square Copy 2", Main.selectedObject.getName());
        assertEquals(60, Main.selectedObject.getX(), 1e-9);
        assertEquals(310, Main.selectedObject.getY(), 1e-9);
        Editor.click(Editor.menu("Edit", "Paste"));
        assertEquals("Square Copy 3", Main.selectedObject.getName());
        assertEquals(60, Main.selectedObject.getX(), 1e-9);
        assertEquals(310, Main.selectedObject.getY(), 1e-9);
    }

    @Test
    void cutAndPasteMovesTheSameObjectAndDeleteThenLeavesNoTrace() throws Exception {
        // Cut followed by paste must put back the very same instance, not a copy. The test checks
        // that there is one "Square", that it is the original object, that it is last in the tree,
        // and that it appears once in Main.gameObjects.
        Main.GameObject square = Editor.object("Square");
        Editor.select(Editor.sceneTree(), Editor.sceneNode("Square"));
        Editor.click(Editor.menu("Edit", "Cut"));
        Editor.select(Editor.sceneTree(), Editor.sceneNode("Scene"));
        Editor.click(Editor.menu("Edit", "Paste"));
        assertEquals(1, count("Square"));
        assertSame(square, Editor.object("Square"));
        assertSame(square, last());
        assertEquals(1, Main.gameObjects.stream().filter(o -> o == square).count());

        // Deleting the pasted object must remove it from both the object list and the tree, which
        // shows that the paste registered it in both places.
        Editor.delete("Square");
        assertFalse(Main.gameObjects.contains(square));
        assertNull(Editor.sceneNode("Square"));
    }

    @Test
    void duplicateOffsetsByTwentyAndNamesACopyOfACopyFreely() throws Exception {
        // Duplicating "Square Copy" at (300, 200) gives "Square Copy 2" at (320, 220), 20 units
        // further along each axis.
        JPopupMenu popup = Editor.popupFor(Editor.sceneTree(), Editor.sceneNode("Square Copy"));
        Editor.click(Editor.item(popup, "Duplicate"));
        Main.GameObject copy = Main.selectedObject;
        assertEquals("Square Copy 2", copy.getName());
        assertEquals(320, copy.getX(), 1e-9);
        assertEquals(220, copy.getY(), 1e-9);
        // Duplicating a copy gives "Square Copy 3", the next free number, instead of adding
        // another "Copy" to the name.
        Editor.click(Editor.item(Editor.popupFor(Editor.sceneTree(), Editor.sceneNode("Square Copy 2")), "Duplicate"));
        assertEquals("Square Copy 3", Main.selectedObject.getName());
    }

    @Test
    void pasteGoesBesideASelectedObjectAndAssetsTakeOnlyImages() throws Exception {
        Editor.select(Editor.sceneTree(), Editor.sceneNode("Square"));
        Editor.click(Editor.menu("Edit", "Copy"));
        // With an object copied, the Assets node's popup shows Paste disabled. The popup is then
        // closed so it does not stay open over the next steps.
        assertFalse(Editor.item(Editor.popupFor(Editor.sceneTree(), Editor.sceneNode("Assets")), "Paste").isEnabled());
        Editor.closePopups();
        Editor.select(Editor.sceneTree(), Editor.sceneNode("Assets"));
        // Pasting through the Edit menu while Assets is selected must still work, but the pasted
        // object is placed under the scene root rather than under Assets.
        Editor.click(Editor.menu("Edit", "Paste"));
        DefaultMutableTreeNode pasted = Editor.sceneNode("Square Copy 2");
        assertSame(Editor.sceneTree().getModel().getRoot(), pasted.getParent());
    }

    @Test
    void nothingActsInGameView() throws Exception {
        // The copy is made in the scene view so that there is something to paste. After switching
        // to the game view, paste, add and delete must all leave the object count unchanged and
        // "Square" still present.
        Editor.select(Editor.sceneTree(), Editor.sceneNode("Square"));
        Editor.click(Editor.menu("Edit", "Copy"));
        Editor.click(Editor.toolbar("Game"));
        int before = Main.gameObjects.size();
        Editor.click(Editor.menu("Edit", "Paste"));
        Editor.click(Editor.menu("GameObject", "Add Square"));
        // The delete is invoked directly through deleteGameObjectNode on the "Square" node.
        Editor.call("deleteGameObjectNode", Editor.sceneNode("Square"));
        assertEquals(before, Main.gameObjects.size());
        assertNotNull(Editor.object("Square"));
    }
}
