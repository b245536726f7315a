import java.awt.Graphics2D;
import java.awt.geom.Point2D;
import java.awt.geom.Rectangle2D;
import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;
import java.util.Objects;
import java.util.UUID;
import javax.swing.JCheckBoxMenuItem;
import javax.swing.JFrame;
import javax.swing.JMenu;
import javax.swing.JMenuItem;
import javax.swing.JOptionPane;
import javax.swing.JPanel;
import javax.swing.JPopupMenu;
import javax.swing.JTextArea;
import javax.swing.JTree;
import javax.swing.tree.DefaultMutableTreeNode;
import javax.swing.tree.DefaultTreeModel;
import javax.swing.tree.TreePath;

/**
 * Editor state lives in static fields shared by all handlers, so each handler assumes the single
 * frame, tree and canvas are already built.
 */
public class Main {
    private static JFrame frame;

    private static JPanel canvasPanel;

    private static JTree sceneTree;
    private static DefaultTreeModel sceneTreeModel;
    private static DefaultMutableTreeNode sceneRoot;
    private static DefaultMutableTreeNode assetsNode;

    /**
     * NONE means no drag is in progress. Deleting the dragged object resets the mode to NONE.
     */
    private enum DragMode {
        NONE,
        OBJECT,
        GIZMO_X,
        GIZMO_Y
    }

    static List<GameObject> gameObjects = new ArrayList<>();

    static GameObject selectedObject = null;
    private static Camera2D activeGameCamera = null;
    private static GameObject selectedObjectForDragging = null;
    private static Point2D dragStartOffsetWorld = null;
    private static Point2D dragLastWorldPoint = null;
    private static DragMode currentDragMode = DragMode.NONE;
    private static double zoomFactor = 1.0;
    static boolean isGameViewActive = false;

    /**
     * For a Square, x and y are the top-left corner. Drawing truncates to int while getBounds
     * keeps doubles, so hit tests can differ from the painted pixels by under one unit.
     */
    private static class Square extends GameObject {
        public double width;
        public double height;

        public Square(double x, double y, double width, double height) {
            super(x, y);
            this.width = width;
            this.height = height;
            this.name = "Square";
        }

        @Override
        public void draw(Graphics2D g2d) {
            g2d.setColor(color);
            g2d.fillRect((int) x, (int) y, (int) width, (int) height);
        }

        @Override
        public Rectangle2D getBounds() {
            return new java.awt.geom.Rectangle2D.Double(x, y, width, height);
        }

    }

    /**
     * For a Circle, x and y are the centre. The bounds are the 2r box around it, e.g. radius 20 at
     * (100, 100) gives (80, 80, 40, 40).
     */
    private static class Circle extends GameObject {
        public double radius;

        public Circle(double x, double y, double radius) {
            super(x, y);
            this.radius = radius;
            this.name = "Circle";
        }

        @Override
        public void draw(Graphics2D g2d) {
            g2d.setColor(color);
            g2d.fillOval((int) (x - radius), (int) (y - radius), (int) (2 * radius), (int) (2 * radius));
        }

        @Override
        public Rectangle2D getBounds() {
            return new Rectangle2D.Double(x - radius, y - radius, 2 * radius, 2 * radius);
        }

        @Override
        public Point2D getCenterWorld() {
            return new Point2D.Double(x, y);
        }
    }

    /**
     * For a Triangle, x and y are the apex. The base lies below it at y + height and is centred on
     * x.
     */
    private static class Triangle extends GameObject {
        public double size;

        public Triangle(double x, double y, double size) {
            super(x, y);
            this.size = size;
            this.name = "Triangle";
        }

        /**
         * This is the height of an equilateral triangle, truncated to int. For size 40 it is
         * 34.64, which becomes 34. getBounds and getCenterWorld use the truncated value too, so
         * they match the drawn shape.
         */
        private int getHeight() {
            return (int) (Math.sqrt(3) / 2 * size);
        }

        @Override
        public void draw(Graphics2D g2d) {
            int h = getHeight();
            // The half base is truncated separately. Size 25 gives 12, so the drawn base is 24
            // wide while getBounds reports 25.
            int halfSize = (int) (size / 2);

            int[] xPoints = { (int) x, (int) (x + halfSize), (int) (x - halfSize) };
            int[] yPoints = { (int) y, (int) (y + h), (int) (y + h) };

            g2d.setColor(color);
            g2d.fillPolygon(xPoints, yPoints, 3);

        }

        @Override
        public Rectangle2D getBounds() {
            return new Rectangle2D.Double(x - size / 2, y, size, getHeight());
        }

        @Override
        public Point2D getCenterWorld() {
            // The centroid sits two thirds of the height below the apex. For size 40 that is y +
            // 22.67.
            return new Point2D.Double(x, y + getHeight() * (2.0 / 3.0));
        }
    }

    private static class Capsule extends GameObject {
        public double width;
        public double height;

        public Capsule(double x, double y, double width, double height) {
            super(x, y);
            this.width = width;
            this.height = height;
            this.name = "Capsule";
        }

        /**
         * For a Capsule, x and y are the top-left corner.
         */
        @Override
        public void draw(Graphics2D g2d) {
            g2d.setColor(color);
            // An arc diameter equal to the shorter side makes the short ends fully round. For 25 x
            // 50 the arc is 25, giving two semicircular caps.
            double diameter = Math.min(width, height);
            if (width > 0 && height > 0) {
                g2d.fillRoundRect((int) x, (int) y, (int) width, (int) height, (int) diameter, (int) diameter);
            }
        }

        @Override
        public Rectangle2D getBounds() {
            return new Rectangle2D.Double(x, y, width, height);
        }

    }

    /**
     * While the game view is active, any request clears the selection instead of selecting.
     */
    private static void selectGameObject(GameObject objToSelect) {
        if (isGameViewActive) {
            // No selection while the game view is running
            selectedObject = null;
            if (sceneTree.getSelectionCount() > 0) {
                sceneTree.clearSelection();
            }
            updateRightPanel();
            canvasPanel.repaint();
            return;
        }
        // Reselecting the current object, including null again, returns here without touching the
        // tree or repainting.
        if (java.util.Objects.equals(selectedObject, objToSelect))
            return;
        // selectedObject is assigned before the tree selection changes. Any re-entry caused by
        // tree selection events therefore stops at the equality check above.
        selectedObject = objToSelect;
        if (selectedObject == null) {
            sceneTree.clearSelection();
        } else {
            DefaultMutableTreeNode node = findNodeByUserObject(sceneRoot, selectedObject);
            if (node != null) {
                TreePath path = new TreePath(node.getPath());
                if (!sceneTree.isPathSelected(path)) {
                    sceneTree.setSelectionPath(path);
                }
                if (sceneTree.isVisible() && path != null && sceneTree.getModel() == sceneTreeModel) {
                    sceneTree.scrollPathToVisible(path);
                }
            } else {
                sceneTree.clearSelection();
                // objToSelect is non-null here because selectedObject was just set from it and
                // tested.
                System.err.println("Warning: Selected object " + objToSelect.getName() + " not found in scene tree!");
            }
        }
        updateRightPanel();
        canvasPanel.repaint();
    }

    /**
     * The menu depends on the node's role: a GameObject node, the scene root, or the assets node.
     * Any other node, and any node while the game view runs, gets an empty menu.
     */
    private static JPopupMenu createSceneTreePopupMenu(DefaultMutableTreeNode node) {
        JPopupMenu popupMenu = new JPopupMenu();
        if (isGameViewActive) return popupMenu;
        Object userObject = node.getUserObject();

        if (userObject instanceof GameObject) {
            GameObject go = (GameObject) userObject;
            JMenuItem duplicateItem = new JMenuItem("Duplicate");
            duplicateItem.addActionListener(e -> duplicateGameObjectNode(node));
            JMenuItem cutItem = new JMenuItem("Cut");
            cutItem.addActionListener(e -> cutGameObjectNode(node));
            JMenuItem copyItem = new JMenuItem("Copy");
            copyItem.addActionListener(e -> copyGameObjectNode(node));
            JMenuItem deleteItem = new JMenuItem("Delete");
            deleteItem.addActionListener(e -> deleteGameObjectNode(node));

            popupMenu.add(duplicateItem);
            popupMenu.addSeparator();
            popupMenu.add(cutItem);
            popupMenu.add(copyItem);
            popupMenu.addSeparator();
            popupMenu.add(deleteItem);

            // Characters, cameras and UI elements never get the box collider toggle.
            if (!(go instanceof CharacterBody2D || go instanceof Camera2D || 
                  go instanceof UIButton || go instanceof UILabel)) {
                popupMenu.addSeparator();
                JCheckBoxMenuItem colliderItem = new JCheckBoxMenuItem("Enable Box Collider");
                colliderItem.setState(go.hasBoxCollider());
                colliderItem.addActionListener(e -> {
                    // The menu can stay open while the mode changes, so editability is checked
                    // again when the item fires.
                    if (!isEditable()) return;
                    go.setHasBoxCollider(colliderItem.isSelected());
                    updateRightPanel();
                    canvasPanel.repaint();
                });
                popupMenu.add(colliderItem);
            }

            // Script Actions
            popupMenu.addSeparator();
            JMenuItem editScriptItem = new JMenuItem("Edit Script");
            editScriptItem.addActionListener(e -> openCodeEditor(go, false));
            JMenuItem newScriptItem = new JMenuItem("New Script");
            newScriptItem.addActionListener(e -> openCodeEditor(go, true));
            JMenuItem detachScriptItem = new JMenuItem("Detach Script");
            detachScriptItem.addActionListener(e -> detachScript(go));
            popupMenu.add(newScriptItem);
            popupMenu.add(editScriptItem);
            popupMenu.add(detachScriptItem);
            // Edit and Detach act on an existing script, so they are enabled only when one is
            // attached. New Script is always enabled.
            editScriptItem.setEnabled(go.hasScript());
            detachScriptItem.setEnabled(go.hasScript());


        } else if (node == sceneRoot) { // Use == reference comparison
            JMenuItem addCameraItem = new JMenuItem("Add Camera2D");
            addCameraItem.addActionListener(e -> addGameObjectCentered(new Camera2D(0, 0, 800, 600)));
            popupMenu.add(addCameraItem);
            popupMenu.addSeparator();

            JMenu addBasicMenu = new JMenu("Add Basic Shape");
            addBasicMenu.add(new JMenuItem("Square")).addActionListener(e -> addGameObjectCentered(new Square(0, 0, 30, 30)));
            addBasicMenu.add(new JMenuItem("Circle")).addActionListener(e -> addGameObjectCentered(new Circle(0, 0, 20)));
            addBasicMenu.add(new JMenuItem("Triangle")).addActionListener(e -> addGameObjectCentered(new Triangle(0, 0, 40)));
            addBasicMenu.add(new JMenuItem("Capsule")).addActionListener(e -> addGameObjectCentered(new Capsule(0, 0, 25, 50)));
            popupMenu.add(addBasicMenu);

            JMenu addPhysicsMenu = new JMenu("Add Physics");
            addPhysicsMenu.add(new JMenuItem("CharacterBody2D")).addActionListener(e -> addGameObjectCentered(new CharacterBody2D(0, 0, 40, 60)));
            popupMenu.add(addPhysicsMenu);

            JMenu addUiMenu = new JMenu("Add UI");
            addUiMenu.add(new JMenuItem("Button")).addActionListener(e -> addGameObjectCentered(new UIButton(0, 0, 100, 30, "Button")));
            addUiMenu.add(new JMenuItem("Label")).addActionListener(e -> addGameObjectCentered(new UILabel(0, 0, 150, 20, "Label Text")));
            popupMenu.add(addUiMenu);

            popupMenu.addSeparator();
            JMenuItem pasteItem = new JMenuItem("Paste");
            pasteItem.addActionListener(e -> handlePaste());
            // Root paste accepts any clipboard content, but the assets node accepts only an
            // ImageObject.
            pasteItem.setEnabled(clipboardObject != null);
            popupMenu.add(pasteItem);

        } else if (node == assetsNode) { // Use == reference comparison
            JMenuItem importImageItem = new JMenuItem("Import Image Asset...");
            importImageItem.addActionListener(e -> importImageToAssetsNode());
            popupMenu.add(importImageItem);
            JMenuItem pasteItem = new JMenuItem("Paste");
            pasteItem.addActionListener(e -> handlePasteToNode(node));
            pasteItem.setEnabled(clipboardObject instanceof ImageObject);
            popupMenu.add(pasteItem);
        }
        return popupMenu;
    }
    
    private static void detachScript(GameObject go) {
        if (!isEditable()) return;
        if(go == null || !go.hasScript()) return;
        int choice = JOptionPane.showConfirmDialog(frame, "Detach script from '" + go.getName() + "'?", "Confirm Detach", JOptionPane.YES_NO_OPTION);
        if (choice == JOptionPane.YES_OPTION) {
            // Detaching stores an empty string rather than null.
            go.setScript("");
            System.out.println("Script detached from " + go.getName());
             updateRightPanel(); // Refresh properties panel
        }
    }

    /**
     * After a cut, clipboardObject is the live object in the scene and clipboardObjectId is its
     * id. After a copy, it is a detached copy and the id is null. isCutOperation tells the two
     * apart.
     */
    private static GameObject clipboardObject = null;
    private static UUID clipboardObjectId = null;
    private static boolean isCutOperation = false;

    private static JTextArea consoleTextArea;

    private static void handleCut() {
        if (!isEditable()) return;
        DefaultMutableTreeNode selectedNode = getSelectedSceneTreeNode();
        if (selectedNode != null && selectedNode.getUserObject() instanceof GameObject) {
             cutGameObjectNode(selectedNode);
        }
    }

    private static void handleCopy() {
        if (!isEditable()) return;
        DefaultMutableTreeNode selectedNode = getSelectedSceneTreeNode();
         if (selectedNode != null && selectedNode.getUserObject() instanceof GameObject) {
              copyGameObjectNode(selectedNode);
         }
    }

    /**
     * Target rules: no selection or the assets node pastes into the root. A selected GameObject
     * pastes as its sibling under the same parent. A node that disallows children is replaced by
     * its parent.
     */
    private static void handlePaste() {
        if (!isEditable()) return;
        DefaultMutableTreeNode targetNode = getSelectedSceneTreeNode();
        if (targetNode == null || targetNode == assetsNode) {
            targetNode = sceneRoot; // Default paste to root
        } else if (targetNode.getUserObject() instanceof GameObject) {
            // Paste as sibling to the selected object
            targetNode = (DefaultMutableTreeNode) targetNode.getParent();
            if (targetNode == null) targetNode = sceneRoot; // Should not happen if GO is child of root
        }
         // Ensure we always paste into a folder or the root
         if (targetNode != null && !targetNode.getAllowsChildren()){
             targetNode = (DefaultMutableTreeNode) targetNode.getParent();
             if(targetNode == null) targetNode = sceneRoot;
         } else if (targetNode == null) {
             targetNode = sceneRoot;
         }
        if (targetNode == null) { // Should only happen if sceneRoot is null, which is bad
            System.err.println("Paste Error: Target node could not be determined. Pasting to root.");
            targetNode = sceneRoot; 
            // pasteGameObjectNode will handle the null targetParentNode by defaulting
        }
        pasteGameObjectNode(targetNode);
    }

    private static void handlePasteToNode(DefaultMutableTreeNode targetNode) {
         if (!isEditable()) return;
         if (targetNode == null) {
              System.err.println("Paste Error: Target node is null.");
              return;
         }
        pasteGameObjectNode(targetNode);
    }

    private static void deleteGameObjectNode(DefaultMutableTreeNode node) {
        if (!isEditable()) return;
        // A node without a parent is the root, so the root can never be deleted here.
        if (node == null || node.getParent() == null || !(node.getUserObject() instanceof GameObject)) return;
        GameObject gameObject = (GameObject) node.getUserObject();

        if (gameObject instanceof Camera2D && gameObject == activeGameCamera) {
            activeGameCamera = null;
            System.out.println("Active game camera was deleted.");
             // Fall back to the first remaining camera
             findAndSetFirstActiveCamera();
             if (selectedObject instanceof Camera2D) {
                 updateRightPanel();
             }
        }

        gameObjects.remove(gameObject);
        if (java.util.Objects.equals(gameObject, selectedObject)) selectGameObject(null);
        // If the deleted object was being dragged, all drag state is dropped so later mouse events
        // do not move an object that no longer exists.
        if (java.util.Objects.equals(gameObject, selectedObjectForDragging)) {
            currentDragMode = DragMode.NONE;
            selectedObjectForDragging = null;
            dragStartOffsetWorld = null;
            dragLastWorldPoint = null;
        }
         // A pending cut of this object is cancelled so a later paste cannot bring back a deleted
         // object. A copied clipboard object stays, since its id is null.
         if (isCutOperation && java.util.Objects.equals(gameObject.getId(), clipboardObjectId)) {
             clipboardObject = null;
             clipboardObjectId = null;
             isCutOperation = false;
         }

        sceneTreeModel.removeNodeFromParent(node);
        canvasPanel.repaint();
        System.out.println("Deleted: " + gameObject.getName() + " [" + gameObject.getId() + "]");
    }

    /**
     * The first Camera2D in gameObjects order wins. The list is copied before scanning.
     */
    private static void findAndSetFirstActiveCamera() {
         activeGameCamera = null;
         List<GameObject> cameraSearchObjects = new ArrayList<>(gameObjects); // Use a snapshot
         for (GameObject obj : cameraSearchObjects) {
              if (obj instanceof Camera2D) {
                   activeGameCamera = (Camera2D) obj;
                   System.out.println("Found and set new active game camera: " + activeGameCamera.getName());
                   return; // Found the first one
              }
         }
         System.out.println("No remaining Camera2D objects found in the scene.");
         // The right panel is refreshed only when no camera is found.
         updateRightPanel(); // Ensure Game View button state is updated
    }


    private static void duplicateGameObjectNode(DefaultMutableTreeNode node) {
        if (!isEditable()) return;
        if (node == null  || !(node.getUserObject() instanceof GameObject)) return;
        GameObject originalObject = (GameObject) node.getUserObject();
        // The offset is about 20 screen pixels converted to world units, with a floor of 10. Zoom
        // 1 gives 20, zoom 0.5 gives 40, and zoom 4 gives 10. The result is truncated to int.
        double offset = Math.max(10.0, 20.0 / zoomFactor);
        GameObject newObject = createCopy(originalObject, (int) offset);
        if (newObject != null) {
            // The duplicate goes under the same parent as the original.
            addGameObjectInternal(newObject, (DefaultMutableTreeNode) node.getParent());
        }
    }

    /**
     * A cut only marks the object. It stays in the scene and tree until a paste moves it.
     */
    private static void cutGameObjectNode(DefaultMutableTreeNode node) {
        if (!isEditable()) return;
        if (node == null  || !(node.getUserObject() instanceof GameObject)) return;
        clipboardObject = (GameObject) node.getUserObject();
        clipboardObjectId = clipboardObject.getId();
        isCutOperation = true;
        System.out.println("Cut: " + clipboardObject.getName() + " [" + clipboardObjectId + "]");
        sceneTree.repaint();
    }

    private static void copyGameObjectNode(DefaultMutableTreeNode node) {
        if (!isEditable()) return;
        if (node == null  || !(node.getUserObject() instanceof GameObject)) return;
        GameObject original = (GameObject) node.getUserObject();
        // The snapshot is taken now with offset 0, so later edits to the original do not change
        // what gets pasted.
        clipboardObject = createCopy(original, 0);
        if (clipboardObject != null) {
            clipboardObjectId = null;
            isCutOperation = false;
            System.out.println("Copied: " + original.getName() + " as new object " + clipboardObject.getName() + " [" + clipboardObject.getId() + "]");
            sceneTree.repaint();
        } else {
            System.err.println("Failed to create copy for clipboard.");
        }
    }

    private static void pasteGameObjectNode(DefaultMutableTreeNode targetParentNode) {
        if (!isEditable()) return;
        if (clipboardObject == null) {
            System.out.println("Paste: Clipboard is empty");
            return;
        }
         // If target is null or not a folder, paste to root
        if (targetParentNode == null || !targetParentNode.getAllowsChildren()) {
            System.out.println("Paste: Target node '" + (targetParentNode != null ? targetParentNode.getUserObject() : "null") +
                               "' does not allow children or is null. Pasting to root.");
             targetParentNode = sceneRoot;
        }

        System.out.println("Pasting " + clipboardObject.getName() + " [" + clipboardObject.getId() + "] (Cut: " + isCutOperation + ") into " + targetParentNode.getUserObject());

        GameObject objectToPaste = null;

        // The object is moved only if its node is still found by id and still holds this exact
        // instance. Otherwise the paste falls back to a copy offset by 10.
        if (isCutOperation) {
            DefaultMutableTreeNode originalNode = findNodeByGameObjectId(sceneRoot, clipboardObjectId);
             if (originalNode != null && originalNode.getUserObject() == clipboardObject) {
                 objectToPaste = clipboardObject;
                  sceneTreeModel.removeNodeFromParent(originalNode);
                  System.out.println("Moving original object via cut/paste.");
             } else {
                 System.err.println("Cut cancelled: Original object not found or modified. Pasting a copy instead.");
                 isCutOperation = false;
                 objectToPaste = createCopy(clipboardObject, 10);
                 if(objectToPaste == null) return; // Exit if copy failed
             }
             // A cut can be pasted only once, so the clipboard is emptied after the move.
             clipboardObject = null; clipboardObjectId = null; isCutOperation = false;
             sceneTree.repaint();
        } else {
            // Each copy paste makes a fresh copy at the clipboard position plus 10. For example, a
            // copy taken at (100, 50) lands at (110, 60) every time. The clipboard is kept, so the
            // paste can be repeated.
            objectToPaste = createCopy(clipboardObject,  10);
             if (objectToPaste == null) {
                 System.err.println("Failed to create copy for paste operation.");
                 return;
             }
             System.out.println("Pasting a new copy: " + objectToPaste.getName() + " [" + objectToPaste.getId() + "]");
        }

        addGameObjectInternal(objectToPaste, targetParentNode);
    }

    /**
     * Returns a new object of the same concrete type, offset by offset on both axes, with a unique
     * name. Returns null for an unknown type or if construction throws.
     */
    private static GameObject createCopy(GameObject originalObject, int offset) {
        GameObject newObject = null;
        double newX = originalObject.getX() + offset;
        double newY = originalObject.getY() + offset;

        try {
            if (originalObject instanceof Square) {
                Square o = (Square) originalObject;
                newObject = new Square(newX, newY, o.width, o.height);
            } else if (originalObject instanceof Circle) {
                Circle o = (Circle) originalObject;
                newObject = new Circle(newX, newY, o.radius);
            } else if (originalObject instanceof Triangle) {
                Triangle o = (Triangle) originalObject;
                newObject = new Triangle(newX, newY, o.size);
            } else if (originalObject instanceof Capsule) {
                Capsule o = (Capsule) originalObject;
                newObject = new Capsule(newX, newY, o.width, o.height);
            } else if (originalObject instanceof CharacterBody2D) {
                CharacterBody2D o = (CharacterBody2D) originalObject;
                newObject = new CharacterBody2D(newX, newY, o.width, o.height);
                ((CharacterBody2D) newObject).gravityScale = o.gravityScale;
                ((CharacterBody2D) newObject).jumpVelocityImpulse = o.jumpVelocityImpulse;
                ((CharacterBody2D) newObject).maxFallSpeed = o.maxFallSpeed;
                ((CharacterBody2D) newObject).defaultMoveSpeed = o.defaultMoveSpeed;
            } else if (originalObject instanceof Camera2D) {
                Camera2D o = (Camera2D) originalObject;
                newObject = new Camera2D(newX, newY, o.width, o.height);
                ((Camera2D) newObject).setZoom(o.getZoom());
            } else if (originalObject instanceof ImageObject) {
                ImageObject o = (ImageObject) originalObject;
                newObject = new ImageObject(newX, newY, o.getImage(), o.getOriginalFileName());
            } else if (originalObject instanceof UIButton) {
                UIButton o = (UIButton) originalObject;
                newObject = new UIButton(newX, newY, o.width, o.height, o.getText());
            } else if (originalObject instanceof UILabel) {
                UILabel o = (UILabel) originalObject;
                newObject = new UILabel(newX, newY, o.width, o.height, o.getText());
            } else {
                System.err.println("Warning: Attempting to copy unknown GameObject type: " + originalObject.getClass().getName());
            }

            // These fields are shared by every type, so they are copied once after the
            // type-specific construction.
            if (newObject != null) {
                newObject.setColor(originalObject.getColor());
                newObject.setHasBoxCollider(originalObject.hasBoxCollider());
                newObject.setScript(originalObject.getScript());
                 newObject.setName(generateUniqueName(originalObject.getName()));
            }
        } catch (Exception e) { // Catch potential errors during object creation
             System.err.println("Error creating copy of " + originalObject.getName() + ": " + e.getMessage());
            e.printStackTrace();
            return null; // Return null if copy fails
        }

        return newObject;
    }
}
