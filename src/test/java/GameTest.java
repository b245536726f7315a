/*
 * Tests the script workflow on objects and the Play and Stop cycle. Each test starts from
 * demo.scene freshly loaded by Editor.demo and ends with a direct call to pressStop, so a running
 * game never carries over into the next test. Scripts are attached through the inspector's named
 * script buttons and the code editor frame; play is driven with the toolbar, mouse presses on the
 * canvas and key events, and its effects are checked in the console and in the character's
 * coordinates.
 */
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.awt.Color;
import java.awt.Point;
import java.awt.event.KeyEvent;
import java.awt.event.MouseEvent;
import java.awt.image.BufferedImage;
import javax.swing.AbstractButton;
import javax.swing.JFrame;
import javax.swing.JTextArea;
import org.junit.jupiter.api.AfterEach;
import org.junit.jupiter.api.BeforeEach;
import org.junit.jupiter.api.Test;

/** Scripts, Play and Stop. */
class GameTest {
    @BeforeEach
    void demo() throws Exception { Editor.demo(); }

    @AfterEach
    void stop() throws Exception { Editor.call("pressStop"); }


    private static JFrame codeEditor() { return Editor.get("codeEditorFrame"); }

    private static void pressInCodeEditor(String button) throws Exception {
        Editor.click(Editor.find(codeEditor(), AbstractButton.class, b -> button.equals(b.getText())));
    }

    private static AbstractButton scriptButton(String name) {
        // Script buttons are found by component name in the inspector, not by their text.
        return Editor.find(Editor.get("rightPanel"), AbstractButton.class, b -> name.equals(b.getName()));
    }

    /**
     * Selecting the node fills the inspector with the object's buttons; the new script's text
     * replaces the template before Save and Close stores it.
     */
    private static void attachScript(String object, String script) throws Exception {
        Editor.select(Editor.sceneTree(), Editor.sceneNode(object));
        Editor.click(scriptButton("prop_script_new"));
        Editor.run(() -> ((JTextArea) Editor.get("codeEditorTextArea")).setText(script));
        pressInCodeEditor("Save and Close");
    }

    @Test
    void scriptsAreWrittenSavedEditedAndDetached() throws Exception {
        Main.GameObject character = Editor.object("CharacterBody2D");
        Editor.select(Editor.sceneTree(), Editor.sceneNode("CharacterBody2D"));
        Editor.click(scriptButton("prop_script_new"));
        JTextArea text = Editor.get("codeEditorTextArea");
        assertTrue(text.getText().startsWith("# Script for CharacterBody2D (CONCEPTUAL ONLY - NOT EXECUTED)"));
        assertTrue(text.getText().contains("def _physics_process(delta):"));
        // Cancel closes the code editor without attaching the template.
        pressInCodeEditor("Cancel");
        assertFalse(character.hasScript());

        attachScript("CharacterBody2D", "def _ready():\n    pass\n");
        assertEquals("def _ready():\n    pass\n", character.getScript());
        // A script is marked by " [S]" after the name, and rowText also checks the row is wide
        // enough to show it.
        assertEquals("CharacterBody2D [S]", Editor.rowText(Editor.sceneNode("CharacterBody2D")));

        Editor.click(scriptButton("prop_script_edit"));
        assertEquals("def _ready():\n    pass\n", ((JTextArea) Editor.get("codeEditorTextArea")).getText());
        pressInCodeEditor("Cancel");

        // Run later, because detaching asks for confirmation in a modal dialog; the idle after
        // answering lets the handler finish before the check.
        Editor.clickLater(scriptButton("prop_script_detach"));
        Editor.answer("Confirm Detach", "Yes");
        Editor.idle();
        assertFalse(character.hasScript());
    }

    @Test
    void playRunsReadyScriptsAndAClickedButtonsFunction() throws Exception {
        attachScript("CharacterBody2D", "def _ready():\n    pass\n");
        Editor.click(Editor.menu("UI", "Add Button"));
        // Add Button selects the object it creates, and the object is named "Button".
        Main.GameObject button = Main.selectedObject;
        attachScript("Button", "def _on_button_pressed():\n    pass\n");
        Editor.click(Editor.toolbar("Start Game Execution"));
        assertTrue(Editor.consoleText().contains("Conceptual: Executing _ready for CharacterBody2D"));

        // The button's world centre is turned into canvas pixels with the current camera, and only
        // a press is sent there.
        Point p = Editor.screen(button.getBounds().getCenterX(), button.getBounds().getCenterY());
        Editor.mouse(Editor.canvas(), MouseEvent.MOUSE_PRESSED, p.x, p.y, MouseEvent.BUTTON1, 1);
        String console = Editor.consoleText();
        assertTrue(console.contains("Clicked Button: Button"));
        assertTrue(console.contains("Conceptual: Executing _on_button_pressed for Button"));
    }

    @Test
    void playDropsTheCharacterOntoTheFloorMovesAndJumpsItAndStopPutsItBack() throws Exception {
        Main.CharacterBody2D character = (Main.CharacterBody2D) Editor.object("CharacterBody2D");
        BufferedImage minimap = Editor.get("miniMapImage");
        Editor.click(Editor.toolbar("Start Game Execution"));
        assertTrue(Main.isGameViewActive);
        // The character starts at y 100 and should fall to rest at y 240.
        Editor.waitFor("landing", () -> character.getY() == 240);
        // Checked again after 200 ms, so the character is resting at 240 and was not just passing
        // through it.
        Thread.sleep(200);
        assertEquals(240, character.getY());
        // The minimap must hold at least one pixel that is not black.
        assertTrue(Editor.count(minimap, Color.BLACK) < minimap.getWidth() * minimap.getHeight());

        Editor.key(KeyEvent.VK_D, true);
        // Each key is held until the character has moved past a bound from its start at x 100,
        // then released.
        Editor.waitFor("walking right", () -> character.getX() > 130);
        Editor.key(KeyEvent.VK_D, false);
        Editor.key(KeyEvent.VK_A, true);
        Editor.waitFor("walking left", () -> character.getX() < 110);
        Editor.key(KeyEvent.VK_A, false);

        // Five jumps in a row, each one rising above y 200 and then landing back at 240.
        for (int i = 0; i < 5; i++) {
            Editor.key(KeyEvent.VK_SPACE, true);
            Editor.key(KeyEvent.VK_SPACE, false);
            Editor.waitFor("a jump", () -> character.getY() < 200);
            Editor.waitFor("landing again", () -> character.getY() == 240);
        }

        Editor.click(Editor.toolbar("Stop Game Execution"));
        assertFalse(Main.isGameViewActive);
        // Stop puts the character back where the scene had it, at (100, 100).
        assertEquals(100, character.getX());
        assertEquals(100, character.getY());
    }
}
