/*
 * Checks the editor canvas's view transform, its drawing options, the switch between the scene and
 * game views, and the console. It does so by sending mouse and wheel events to the canvas and
 * reading editor fields such as zoomFactor and gridColor. A pan or zoom is judged by whether the
 * same world point, found through screenToWorld, stays under the cursor. Drawing is judged by
 * counting pixels of a colour in the painted canvas.
 */
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.awt.Color;
import java.awt.Point;
import java.awt.event.MouseEvent;
import java.awt.event.MouseWheelEvent;
import java.awt.geom.Point2D;
import java.awt.geom.AffineTransform;
import javax.swing.AbstractButton;
import javax.swing.JPanel;
import org.junit.jupiter.api.BeforeEach;
import org.junit.jupiter.api.Test;

/** The editor view, the scene and game views, and the console. */
class ViewTest {
    @BeforeEach
    void demo() throws Exception { Editor.demo(); }


    private Point2D world(int x, int y) throws Exception { return Editor.call("screenToWorld", new Point(x, y)); }

    /**
     * Dispatches one wheel event at (x, y) with the given rotation. In these tests a negative
     * rotation zooms in, with each notch multiplying the zoom by 1.1.
     */
    private void wheel(int x, int y, int rotation) throws Exception {
        Editor.run(() -> Editor.canvas().dispatchEvent(new MouseWheelEvent(Editor.canvas(), MouseEvent.MOUSE_WHEEL, System.currentTimeMillis(),
                0, x, y, 0, false, MouseWheelEvent.WHEEL_UNIT_SCROLL, 1, rotation)));
    }

    @Test
    void middleDragPansWithTheMouseAtAnyZoomAndResetEditorViewRestoresIt() throws Exception {
        Point2D before = world(300, 200);
        // Rotation 0 keeps the zoom, -7 zooms in and 14 then zooms out past the start. At each
        // zoom, a middle-button drag must keep the grabbed world point under the cursor, and the
        // reverse drag undoes the pan.
        for (int rotation : new int[] {0, -7, 14}) {
            wheel(300, 200, rotation);
            Point2D grabbed = world(300, 200);
            Editor.drag(Editor.canvas(), MouseEvent.BUTTON2, 300, 200, 350, 230);
            assertEquals(grabbed.getX(), world(350, 230).getX(), 1e-6);
            assertEquals(grabbed.getY(), world(350, 230).getY(), 1e-6);
            Editor.drag(Editor.canvas(), MouseEvent.BUTTON2, 350, 230, 300, 200);
        }

        // Reset Editor View must put the world point under (300, 200) back exactly where it was
        // before any zoom or pan.
        Editor.click(Editor.menu("View", "Reset Editor View"));
        assertEquals(before, world(300, 200));
    }

    @Test
    void atZoomTwoTheViewStaysStillWhenTheSelectionChangesAndADragFromNothingSelectedFollowsTheMouse() throws Exception {
        Main.GameObject floor = Editor.object("Square");
        // After zooming in 7 notches about world (100, 315), that point's screen position is
        // recorded. Selecting "Square" and then the scene root must not move it.
        Point p = Editor.screen(100, 315);
        wheel(p.x, p.y, -7);
        p = Editor.screen(100, 315);
        Editor.select(Editor.sceneTree(), Editor.sceneNode("Square"));
        assertEquals(p, Editor.screen(100, 315));
        Editor.select(Editor.sceneTree(), Editor.sceneNode("Scene"));
        assertNull(Main.selectedObject);
        assertEquals(p, Editor.screen(100, 315));

        // With nothing selected, a 20-pixel drag that starts on the floor moves the floor by 20
        // divided by the zoom. At 1.1^7, about 1.95, that is about 10.3 units from x 50, and the
        // view does not move.
        Editor.drag(Editor.canvas(), MouseEvent.BUTTON1, p.x, p.y, p.x + 20, p.y);
        assertEquals(50 + 20 / (double) Editor.get("zoomFactor"), floor.getX(), 1e-6);
        assertEquals(p, Editor.screen(100, 315));
    }

    @Test
    void theWheelZoomsAboutTheCursorWithinItsLimits() throws Exception {
        // The canvas is panned first so that zooming about the cursor is checked away from the
        // initial view. Three notches give 1.1^3, about 1.331, with the world point under (600,
        // 150) unchanged.
        Editor.drag(Editor.canvas(), MouseEvent.BUTTON2, 300, 200, 320, 190);
        Point2D under = world(600, 150);
        wheel(600, 150, -3);
        assertEquals(Math.pow(1.1, 3), (double) Editor.get("zoomFactor"), 1e-9);
        assertEquals(under.getX(), world(600, 150).getX(), 1e-6);
        assertEquals(under.getY(), world(600, 150).getY(), 1e-6);

        // However far the wheel turns, the zoom stays within its limits of 20 and 0.05.
        wheel(600, 150, -100);
        assertEquals(20.0, (double) Editor.get("zoomFactor"));
        wheel(600, 150, 200);
        assertEquals(0.05, (double) Editor.get("zoomFactor"));
    }

    @Test
    void showGridTurnsTheGridOffAndOnAgain() throws Exception {
        // The grid colour must cover more than 1000 pixels when the grid is shown and none when it
        // is hidden. A second toggle must bring the grid back.
        Color grid = Editor.get("gridColor");
        assertTrue(Editor.count(Editor.paintCanvas(), grid) > 1000);
        Editor.click(Editor.menu("View", "Show Grid"));
        assertEquals(0, Editor.count(Editor.paintCanvas(), grid));
        Editor.click(Editor.menu("View", "Show Grid"));
        assertTrue(Editor.count(Editor.paintCanvas(), grid) > 1000);
    }

    @Test
    void backgroundColorRecoloursTheCanvas() throws Exception {
        // White must cover more than half of the canvas, and no white pixels may remain after
        // switching to dark gray.
        Editor.click(Editor.menu("View", "Background Color", "White"));
        int white = Editor.count(Editor.paintCanvas(), Color.WHITE);
        Editor.click(Editor.menu("View", "Background Color", "Dark Gray"));
        assertTrue(white > Editor.canvas().getWidth() * Editor.canvas().getHeight() / 2, "white pixels: " + white);
        assertEquals(0, Editor.count(Editor.paintCanvas(), Color.WHITE));
    }

    @Test
    void gameViewShowsTheActiveCameraAndSceneReturns() throws Exception {
        Main.Camera2D camera = (Main.Camera2D) Editor.object("Camera2D");
        // A camera zoom of 2 must appear as an x scale of 2 in the camera transform. The game view
        // must also disable the scene tree, hide the right panel and draw no grid.
        camera.setZoom(2);
        Editor.click(Editor.toolbar("Game"));
        assertTrue(Main.isGameViewActive);
        assertFalse(Editor.sceneTree().isEnabled());
        assertFalse(((JPanel) Editor.get("rightPanel")).isVisible());
        AffineTransform tx = Editor.call("createCameraTransform");
        assertEquals(2.0, tx.getScaleX());
        assertEquals(0, Editor.count(Editor.paintCanvas(), Editor.get("gridColor")));

        Editor.click(Editor.toolbar("Scene"));
        assertFalse(Main.isGameViewActive);
        assertTrue(Editor.sceneTree().isEnabled());
    }

    @Test
    void gameViewAndPlayAreRefusedWithoutACamera() throws Exception {
        // With no camera, both the Game button and Start Game Execution must raise an Error
        // dialog. Afterwards the Scene button stays selected and the game is not running.
        Editor.delete("Camera2D");
        Editor.clickLater(Editor.toolbar("Game"));
        Editor.answer("Error", "OK");
        Editor.idle();
        assertFalse(Main.isGameViewActive);
        assertTrue(Editor.toolbar("Scene").isSelected());

        Editor.clickLater(Editor.toolbar("Start Game Execution"));
        Editor.answer("Error", "OK");
        Editor.idle();
        assertFalse((boolean) Editor.get("gameRunning"));
        assertFalse(Main.isGameViewActive);
    }

    @Test
    void theConsoleShowsOutputAndClearEmptiesIt() throws Exception {
        Editor.click(Editor.menu("File", "Save Scene"));
        assertTrue(Editor.consoleText().contains("Simulated save complete for: demo.scene"));
        // The Clear button is found by its text, three parents up from the console component.
        AbstractButton clear = Editor.find(Editor.console().getParent().getParent().getParent(), AbstractButton.class,
                b -> "Clear".equals(b.getText()));
        Editor.click(clear);
        assertEquals("", Editor.consoleText());
    }
}
