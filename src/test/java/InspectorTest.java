/*
 * Tests renaming objects from the scene tree and from the inspector, and the inspector's other
 * fields. The fields are found by component name inside the right panel, and typing is simulated
 * by setting the text and posting an action event, as Enter would. A rename that should be refused
 * is triggered later, since it opens a modal warning; the test answers that warning by its title
 * and then checks that the name did not change. Further tests cover position and size texts per
 * object type, camera zoom limits, UI text, character physics values, the box collider option and
 * tree row labels.
 */
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertSame;
import static org.junit.jupiter.api.Assertions.assertThrows;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.awt.Component;
import java.text.ParseException;
import javax.swing.AbstractButton;
import javax.swing.JCheckBox;
import javax.swing.JComponent;
import javax.swing.JFormattedTextField;
import javax.swing.JSpinner;
import javax.swing.JTextField;
import javax.swing.JTree;
import javax.swing.tree.DefaultMutableTreeNode;
import javax.swing.tree.TreePath;
import org.junit.jupiter.api.BeforeEach;
import org.junit.jupiter.api.Test;

/** Renaming in the tree and the inspector, and the inspector's fields. */
class InspectorTest {
    @BeforeEach
    void demo() throws Exception { Editor.demo(); }

    /**
     * Looks up an inspector component by its component name; returns null when the selected
     * object's inspector has no such field.
     */
    private static <T extends Component> T field(Class<T> type, String name) {
        return Editor.find(Editor.get("rightPanel"), type, c -> name.equals(c.getName()));
    }

    private static void selectObject(String name) throws Exception { Editor.select(Editor.sceneTree(), Editor.sceneNode(name)); }

    /** F2 on the node, the name typed, Enter. */
    private static void renameInTree(String from, String to, boolean later) throws Exception {
        JTree tree = Editor.sceneTree();
        TreePath path = new TreePath(Editor.sceneNode(from).getPath());
        Editor.run(() -> tree.startEditingAtPath(path));
        JTextField editor = Editor.find(tree, JTextField.class, f -> true);
        Editor.run(() -> editor.setText(to));
        if (later) Editor.later(tree::stopEditing); else Editor.run(tree::stopEditing);
    }

    private static void type(JTextField field, String text, boolean later) throws Exception {
        Editor.run(() -> field.setText(text));
        // postActionEvent fires the field's action listeners as Enter would.
        if (later) Editor.later(field::postActionEvent); else Editor.run(field::postActionEvent);
    }

    @Test
    void aFreeNameTypedInTheTreeRenamesTheObjectEverywhere() throws Exception {
        Main.GameObject character = Editor.object("CharacterBody2D");
        selectObject("CharacterBody2D");
        renameInTree("CharacterBody2D", "Hero", false);
        assertEquals("Hero", character.getName());
        DefaultMutableTreeNode node = Editor.sceneNode("Hero");
        assertSame(character, node.getUserObject());
        assertEquals("Hero", field(JTextField.class, "prop_name").getText());
        assertTrue(Editor.consoleText().contains("Renamed object via tree: Hero"));
        // Selecting another object and then the renamed node checks that the node still leads to
        // the same object.
        Editor.select(Editor.sceneTree(), Editor.sceneNode("Square"));
        Editor.select(Editor.sceneTree(), node);
        assertSame(character, Main.selectedObject);
    }

    @Test
    void aNameInUseTypedInTheTreeIsRefusedInAnyCase() throws Exception {
        Main.GameObject character = Editor.object("CharacterBody2D");
        selectObject("CharacterBody2D");
        // "square copy" differs only in case from the demo's "Square Copy", and is still refused.
        renameInTree("CharacterBody2D", "square copy", true);
        Editor.answer("Rename Failed", "OK");
        Editor.idle();
        assertEquals("CharacterBody2D", character.getName());
        assertSame(character, Editor.sceneNode("CharacterBody2D").getUserObject());
    }

    @Test
    void theInspectorRenamesAndRefusesBlankAndUsedNames() throws Exception {
        Main.GameObject square = Editor.object("Square");
        selectObject("Square");
        JTextField name = field(JTextField.class, "prop_name");
        // Each pair is the text to type and the title of the warning it must raise: blank text
        // gives "Invalid Name", a used name in capitals gives "Duplicate Name".
        for (String[] refused : new String[][] {{"  ", "Invalid Name"}, {"SQUARE COPY", "Duplicate Name"}}) {
            // The field must own the focus, so that the warning taking it also exercises the
            // field's focus-loss handling.
            Editor.run(() -> { Editor.frame().toFront(); name.requestFocus(); });
            Editor.waitFor("the focus in the name field", name::isFocusOwner);
            type(name, refused[0], true);
            Editor.dialog(refused[1]);
            // The warning takes the focus, and the field's focus loss must not warn again.
            Editor.waitFor("the focus in the warning", () -> !name.isFocusOwner());
            // Exactly one warning with that title is showing, counted on the event thread.
            assertEquals(1, Editor.edt(() -> java.util.Arrays.stream(java.awt.Window.getWindows())
                    .filter(w -> w.isShowing() && w instanceof javax.swing.JDialog d && refused[1].equals(d.getTitle())).count()));
            Editor.answer(refused[1], "OK");
            Editor.idle();
            // After the warning, the field shows the object's current name again.
            assertEquals("Square", name.getText());
        }
        assertEquals("Square", square.getName());

        type(name, "Floor", false);
        assertEquals("Floor", square.getName());
        assertSame(square, Editor.sceneNode("Floor").getUserObject());
    }

    @Test
    void theInspectorShowsAtItsWidthAfterADeselectionAndAfterGameView() throws Exception {
        JComponent inspector = Editor.get("rightPanel");
        // 40 world units left of the camera's left edge at y 20, where a press on the canvas
        // should select nothing and hide the inspector.
        java.awt.Point empty = Editor.screen(Editor.object("Camera2D").getBounds().getMinX() - 40, 20);
        Editor.mouse(Editor.canvas(), java.awt.event.MouseEvent.MOUSE_PRESSED, empty.x, empty.y, java.awt.event.MouseEvent.BUTTON1, 1);
        assertFalse(inspector.isVisible());
        selectObject("Square");
        assertTrue(inspector.isShowing());
        // Within 1 px of its preferred width.
        assertEquals(inspector.getPreferredSize().width, inspector.getWidth(), 1);

        // Switches to game view and back before the next selection.
        Editor.click(Editor.toolbar("Game"));
        Editor.click(Editor.toolbar("Scene"));
        selectObject("Square Copy");
        assertEquals(inspector.getPreferredSize().width, inspector.getWidth(), 1);
    }

    @Test
    void inGameViewTheNameFieldIsReset() throws Exception {
        selectObject("Square");
        JTextField name = field(JTextField.class, "prop_name");
        // Set through reflection on the event thread, and reset in finally so no other test runs
        // with game view on.
        Editor.set("isGameViewActive", true);
        try {
            type(name, "Floor", false);
        } finally {
            Editor.set("isGameViewActive", false);
        }
        assertEquals("Square", Editor.object("Square").getName());
        assertEquals("Square", name.getText());
    }

    @Test
    void positionSizeAndColourFollowTheObjectsType() throws Exception {
        Editor.click(Editor.menu("GameObject", "Add Circle"));
        // Each Add command selects the new object, so the inspector shows its size as Radius for a
        // circle and Base for a triangle.
        assertEquals("Radius: 20.0", field(JTextField.class, "prop_size").getText());
        Editor.click(Editor.menu("GameObject", "Add Triangle"));
        assertEquals("Base: 40.0", field(JTextField.class, "prop_size").getText());
        selectObject("Square");
        // Position reads "x, y" and a rectangle's size "width x height".
        assertEquals("50.0, 300.0", field(JTextField.class, "prop_position").getText());
        assertEquals("400.0 x 30.0", field(JTextField.class, "prop_size").getText());
        assertTrue(field(AbstractButton.class, "prop_color").isVisible());
        selectObject("Camera2D");
        assertFalse(field(AbstractButton.class, "prop_color").isVisible());
    }

    @Test
    void cameraZoomAndActiveShowAndSet() throws Exception {
        Main.Camera2D camera = (Main.Camera2D) Editor.object("Camera2D");
        selectObject("Camera2D");
        assertTrue(field(JCheckBox.class, "prop_camera_active").isSelected());
        // The text field inside the zoom spinner's default editor; commitEdit parses the text into
        // the spinner's value.
        JFormattedTextField zoom = ((JSpinner.DefaultEditor) field(JSpinner.class, "prop_camera_zoom").getEditor()).getTextField();
        Editor.run(() -> zoom.setText("2.5"));
        Editor.edt(() -> { zoom.commitEdit(); return null; });
        assertEquals(2.5, camera.getZoom());
        Editor.run(() -> zoom.setText("25"));
        // The formatter refuses 25 with a ParseException, which edt rethrows to the test, and the
        // zoom stays 2.5.
        assertThrows(ParseException.class, () -> Editor.edt(() -> { zoom.commitEdit(); return null; }));
        assertEquals(2.5, camera.getZoom());
    }

    @Test
    void textAndCharacterPropertiesAreSaved() throws Exception {
        Editor.click(Editor.menu("UI", "Add Button"));
        Main.UIButton button = (Main.UIButton) Main.selectedObject;
        type(field(JTextField.class, "prop_ui_text"), "Start", false);
        assertEquals("Start", button.getText());

        selectObject("CharacterBody2D");
        Main.CharacterBody2D character = (Main.CharacterBody2D) Main.selectedObject;
        // Setting each spinner's value directly has to reach the character's public field of the
        // same meaning.
        Editor.run(() -> field(JSpinner.class, "prop_char_gravity").setValue(900.0));
        Editor.run(() -> field(JSpinner.class, "prop_char_jump").setValue(-500.0));
        Editor.run(() -> field(JSpinner.class, "prop_char_fall").setValue(800.0));
        Editor.run(() -> field(JSpinner.class, "prop_char_speed").setValue(300.0));
        assertEquals(900.0, character.gravityScale);
        assertEquals(-500.0, character.jumpVelocityImpulse);
        assertEquals(800.0, character.maxFallSpeed);
        assertEquals(300.0, character.defaultMoveSpeed);
    }

    @Test
    void theBoxColliderIsOfferedOnlyWhereItApplies() throws Exception {
        Main.GameObject square = Editor.object("Square");
        selectObject("Square");
        JCheckBox collider = field(JCheckBox.class, "prop_collider_check");
        // The demo's Square starts with a collider, so this click turns it off; the popup item
        // turns it back on.
        Editor.click(collider);
        assertFalse(square.hasBoxCollider());
        Editor.click(Editor.item(Editor.popupFor(Editor.sceneTree(), Editor.sceneNode("Square")), "Enable Box Collider"));
        assertTrue(square.hasBoxCollider());
        for (String name : new String[] {"CharacterBody2D", "Camera2D"}) {
            selectObject(name);
            // For these types the checkbox's whole row is hidden.
            assertFalse(((JComponent) collider.getParent()).isVisible(), name);
        }
    }

    @Test
    void theActiveCamerasRowShowsItsTagInFull() throws Exception {
        // The active camera's row shows its name followed by " [ACTIVE]", and rowText checks the
        // row is wide enough to show it in full.
        assertEquals("Camera2D [ACTIVE]", Editor.rowText(Editor.sceneNode("Camera2D")));
    }
}
