/*
 * Paints the editor and game canvas. It fills the background, applies the camera transform from
 * Main, then draws in layers: the grid (editor only), cameras (editor only), world objects with
 * their collider outlines and selection gizmos, and finally UI buttons and labels. All drawing
 * goes through a copy of the Graphics, so hints and transforms set here never reach the Graphics
 * Swing passed in.
 */
import java.awt.Graphics;
import java.awt.Graphics2D;
import java.awt.RenderingHints;
import java.awt.geom.AffineTransform;
import java.util.ArrayList;
import java.util.List;

import javax.swing.JPanel;

class CanvasPanel extends JPanel {
	@Override
	protected void paintComponent(Graphics g) {
		super.paintComponent(g);
		// A copy, disposed in the finally block, so the rendering hints and camera transform below
		// do not leak to later painting with the caller's Graphics.
		Graphics2D g2d = (Graphics2D) g.create();
		try {
			g2d.setRenderingHint(RenderingHints.KEY_ANTIALIASING, RenderingHints.VALUE_ANTIALIAS_ON);
			g2d.setRenderingHint(RenderingHints.KEY_INTERPOLATION, RenderingHints.VALUE_INTERPOLATION_BILINEAR);
			g2d.setRenderingHint(RenderingHints.KEY_TEXT_ANTIALIASING, RenderingHints.VALUE_TEXT_ANTIALIAS_ON);

			g2d.setColor(Main.backgroundColor);
			// Painted over the whole panel before the transform, so the fill covers device pixels
			// whatever the camera's pan or zoom.
			g2d.fillRect(0, 0, getWidth(), getHeight());

			AffineTransform originalTransform = g2d.getTransform();

			AffineTransform cameraTransform = Main.createCameraTransform();
			g2d.transform(cameraTransform);

			if (Main.showGrid && !Main.isGameViewActive) {
				Main.drawInfiniteGrid(g2d);
			}

			List<Main.GameObject> worldObjects = new ArrayList<>();
			List<Main.GameObject> uiObjects = new ArrayList<>();
			// Iterates over a copy of the list, so the split below works on a fixed snapshot of
			// Main.gameObjects.
			List<Main.GameObject> objectsToDraw = new ArrayList<>(Main.gameObjects);

			// Cameras are drawn immediately (editor only); the rest is split into world and UI layers
			for (Main.GameObject obj : objectsToDraw) {
				// Cameras go into neither list, so a selected camera gets its selection and gizmos
				// in the separate step after the world layer.
				if (obj instanceof Main.Camera2D) {
					if (!Main.isGameViewActive) {
						obj.draw(g2d);
					}
				} else if (obj instanceof Main.UIButton || obj instanceof Main.UILabel) {
					uiObjects.add(obj);
				} else {
					worldObjects.add(obj);
				}
			}

			for (Main.GameObject obj : worldObjects) {
				obj.draw(g2d);
				// In the editor every collider is outlined; in game view only a CharacterBody2D's
				// collider is.
				if (obj.hasBoxCollider() && (!Main.isGameViewActive || obj instanceof Main.CharacterBody2D)) {
					Main.drawColliderOutline(g2d, obj);
				}
				if (!Main.isGameViewActive && obj.equals(Main.selectedObject)) {
					Main.drawSelectionIndicator(g2d, obj);
					Main.drawMovementGizmos(g2d, obj);
				}
			}

			Main.GameObject selectedObject = Main.selectedObject;
			if (!Main.isGameViewActive && selectedObject instanceof Main.Camera2D) {
				Main.Camera2D cam = (Main.Camera2D) selectedObject;
				Main.drawSelectionIndicator(g2d, cam);
				Main.drawMovementGizmos(g2d, cam);
			}

			// Resetting first drops any transform a world object's draw left behind, so the UI
			// layer is drawn under exactly the camera transform again.
			g2d.setTransform(originalTransform);
			g2d.transform(cameraTransform);

			for (Main.GameObject uiObj : uiObjects) {
				uiObj.draw(g2d);
				if (!Main.isGameViewActive && uiObj.equals(Main.selectedObject)) {
					Main.drawSelectionIndicator(g2d, uiObj);
				}
			}

			g2d.setTransform(originalTransform);
		} finally {
			g2d.dispose();
		}
	}

}
