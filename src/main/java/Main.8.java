import java.awt.Color;
import java.awt.Component;
import java.awt.Container;
import java.awt.Graphics2D;
import java.awt.geom.Point2D;
import java.awt.geom.Rectangle2D;
import java.awt.image.BufferedImage;
import java.io.File;
import java.util.Objects;
import java.util.UUID;
import javax.swing.Icon;
import javax.swing.ImageIcon;
import javax.swing.JButton;
import javax.swing.JCheckBox;
import javax.swing.JColorChooser;
import javax.swing.JFrame;
import javax.swing.JLabel;
import javax.swing.JPanel;
import javax.swing.JSpinner;
import javax.swing.JTextField;
import javax.swing.JTree;
import javax.swing.UIManager;
import javax.swing.filechooser.FileSystemView;
import javax.swing.tree.DefaultMutableTreeNode;
import javax.swing.tree.DefaultTreeCellRenderer;

public class Main {

    private static JFrame frame;
    private static JPanel canvasPanel;
    private static DefaultMutableTreeNode assetsNode;

    private static FileSystemView fileSystemView = FileSystemView.getFileSystemView();
    private static JPanel rightPanel;
    /**
     * null means nothing is selected. The property panel hides itself in that state.
     */
    static GameObject selectedObject = null;
    private static Camera2D activeGameCamera = null;
    /**
     * Together with isCutOperation, this records a pending cut or copy by object id rather than by
     * reference. The scene tree greys out the matching row only while a cut is pending.
     */
    private static UUID clipboardObjectId = null;
    private static boolean isCutOperation = false;

    private static class Square extends GameObject {
        public double width, height;
        public Square(double x, double y, double width, double height) {
            super(x, y);
            this.width = width;
            this.height = height;
            this.name = "Square";
        }
        @Override public void draw(Graphics2D g2d) {
            g2d.setColor(color);
            g2d.fillRect((int) x, (int) y, (int) width, (int) height);
        }
        @Override public Rectangle2D getBounds() { return new Rectangle2D.Double(x, y, width, height); }
    }

    private static class Circle extends GameObject {
        public double radius;
        public Circle(double x, double y, double radius) {
            super(x, y);
            this.radius = radius;
            this.name = "Circle";
        }
        @Override public void draw(Graphics2D g2d) {
            g2d.setColor(color);
            // Circle's x and y are its centre, so the oval's top-left corner is shifted back by
            // one radius on each axis.
            g2d.fillOval((int) (x - radius), (int) (y - radius), (int) (2 * radius), (int) (2 * radius));
        }
        @Override public Rectangle2D getBounds() { return new Rectangle2D.Double(x - radius, y - radius, 2 * radius, 2 * radius); }
        @Override public Point2D getCenterWorld() { return new Point2D.Double(x, y); }
    }

    private static class Triangle extends GameObject {
        public double size;

        public Triangle(double x, double y, double size) {
            super(x, y);
            this.size = size;
            this.name = "Triangle";
        }

        // Height of an equilateral triangle with base "size"
        private int getHeight() {
            // The height is truncated to int, so draw, bounds and centre all use the whole-pixel
            // value. For size 10, sqrt(3)/2 * 10 = 8.66 becomes 8.
            return (int) (Math.sqrt(3) / 2 * size);
        }

        @Override
        public Point2D getCenterWorld() {
             // Triangle's y is the apex and the base lies h below it, since screen y grows
             // downward. The centroid sits two thirds of the way down, so for size 10, h = 8 and
             // the centre is at y + 5.33.
             return new Point2D.Double(this.x, this.y + this.getHeight() * 2.0 / 3.0);
        }

        @Override
        public void draw(Graphics2D g2d) {
            int h = getHeight();
            // The half base is truncated here, while getBounds uses size / 2 exactly. For size 11,
            // the drawn corners sit at x ± 5 and the bounds span x - 5.5 to x + 5.5.
            int halfSize = (int) (size / 2);
            int[] xPoints = { (int) x, (int) (x + halfSize), (int) (x - halfSize) };
            int[] yPoints = { (int) y, (int) (y + h), (int) (y + h) };
            g2d.setColor(color);
            g2d.fillPolygon(xPoints, yPoints, 3);
        }

        @Override
        public Rectangle2D getBounds() {
             int h = getHeight();
             return new Rectangle2D.Double(x - size / 2, y, size, h);
        }
    }

    private static void saveUIText(JTextField textField) {
        // When editing is not allowed, any typed text is thrown away and the field is reset to the
        // object's current text, or to empty for types with no text.
        if (!isEditable()) {
            if (selectedObject instanceof UIButton) {
                UIButton b = (UIButton) selectedObject;
                textField.setText(b.getText());
            } else if (selectedObject instanceof UILabel) {
                UILabel l = (UILabel) selectedObject;
                textField.setText(l.getText());
            } else {
                textField.setText("");
            }
            return;
        }
        if (selectedObject instanceof UIButton) {
            UIButton b = (UIButton) selectedObject;
             // The text is written and the canvas repainted only when the text actually changed.
             // Other object types are ignored.
             if (!Objects.equals(b.getText(), textField.getText())) {
                 b.setText(textField.getText());
                 canvasPanel.repaint();
             }
        } else if (selectedObject instanceof UILabel) {
            UILabel l = (UILabel) selectedObject;
             if (!Objects.equals(l.getText(), textField.getText())) {
                l.setText(textField.getText());
                canvasPanel.repaint();
             }
        }
    }

    private static void chooseObjectColor(JButton colorButton) {
        if (selectedObject == null || !isEditable() || selectedObject instanceof ImageObject || selectedObject instanceof Camera2D) return;
        Color initialColor = selectedObject.getColor();
        // The dialog returns null on cancel, which leaves the colour untouched.
        Color chosenColor = JColorChooser.showDialog(frame, "Select Object Color", initialColor);
        if (chosenColor != null) {
            selectedObject.setColor(chosenColor);
            colorButton.setBackground(chosenColor);
            canvasPanel.repaint();
        }
    }

    private static void updateRightPanel() {
        JPanel propsPanel = findComponentByName(rightPanel, "propertySection", JPanel.class);
        JPanel cameraPanel = findComponentByName(rightPanel, "cameraSection", JPanel.class);
        JPanel uiTextPanel = findComponentByName(rightPanel, "uiTextSection", JPanel.class);
        JPanel charBodyPanel = findComponentByName(rightPanel, "characterBodySection", JPanel.class);
        JPanel colliderPanel = findComponentByName(rightPanel, "colliderSection", JPanel.class);
        JPanel scriptPanel = findComponentByName(rightPanel, "scriptPanel", JPanel.class);

        boolean canEdit = isEditable();
        boolean objectIsSelected = selectedObject != null;
        // The whole panel is hidden unless editing is allowed and an object is selected.
        rightPanel.setVisible(canEdit && objectIsSelected);

        // Returning here before any use of selectedObject is what keeps the sections below from
        // dereferencing null when nothing is selected.
        if (!rightPanel.isVisible()) {
             rightPanel.revalidate();
             rightPanel.repaint();
             return;
        }

        boolean isCharacterBody = selectedObject instanceof CharacterBody2D;
        boolean isImage = selectedObject instanceof ImageObject;
        boolean isButton = selectedObject instanceof UIButton;
        boolean isLabel = selectedObject instanceof UILabel;
        boolean isCamera = selectedObject instanceof Camera2D;
        boolean isUIElement = isButton || isLabel;
        boolean showCameraProps = isCamera;
        boolean showUIText = isUIElement;
        boolean showCharBodyProps = isCharacterBody;
        // Character bodies, UI elements and cameras never offer the box collider checkbox. Every
        // other object does.
        boolean showColliderOption = !isCharacterBody && !isUIElement && !isCamera;
        boolean showScriptOption = true;
        // Images and cameras have no colour option. chooseObjectColor rejects the same two types,
        // so the button and the dialog stay in step.
        boolean showColorOption = !isImage && !isCamera;

        if (propsPanel != null) {
            propsPanel.setVisible(true);
            JTextField nameField = findComponentByName(propsPanel, "prop_name", JTextField.class);
            JTextField posField = findComponentByName(propsPanel, "prop_position", JTextField.class);
            JButton colorButton = findComponentByName(propsPanel, "prop_color", JButton.class);
            JLabel colorLabel = findComponentByName(propsPanel, "prop_color_label", JLabel.class);
            JTextField sizeField = findComponentByName(propsPanel, "prop_size", JTextField.class);
            JLabel sizeLabel = findComponentByName(propsPanel, "prop_size_label", JLabel.class);

            if (nameField != null) {
                nameField.setText(selectedObject.getName());
                nameField.setEditable(canEdit);
            }
            if (posField != null) {
                 // The position is shown to one decimal place, and this field's editable state is
                 // never changed here.
                 posField.setText(String.format("%.1f, %.1f", selectedObject.getX(), selectedObject.getY()));
            }
            if (colorButton != null) {
                colorButton.setVisible(showColorOption);
                colorButton.setEnabled(canEdit && showColorOption);
                if(showColorOption) {
                    colorButton.setBackground(selectedObject.getColor());
                }
            }
            if (colorLabel != null) colorLabel.setVisible(showColorOption);

            if (sizeLabel != null) sizeLabel.setVisible(true);
            if (sizeField != null) {
                sizeField.setVisible(true);
                Rectangle2D b = selectedObject.getBounds();
                // Circles show their radius and triangles their base. Every other type falls back
                // to the bounds, formatted as width x height.
                if (selectedObject instanceof Circle) {
                    Circle c = (Circle) selectedObject;
                    sizeField.setText(String.format("Radius: %.1f", c.radius));
                } else if (selectedObject instanceof Triangle) {
                     Triangle t = (Triangle) selectedObject;
                     sizeField.setText(String.format("Base: %.1f", t.size));
                }
                else {
                    sizeField.setText(String.format("%.1f x %.1f", b.getWidth(), b.getHeight()));
                }
            }
        }

        if (cameraPanel != null) {
            cameraPanel.setVisible(showCameraProps);
            if (showCameraProps && selectedObject instanceof Camera2D) {
                Camera2D cam = (Camera2D) selectedObject;
                JSpinner zoomSpinner = findComponentByName(cameraPanel, "prop_camera_zoom", JSpinner.class);
                JCheckBox activeCheckbox = findComponentByName(cameraPanel, "prop_camera_active", JCheckBox.class);
                if (zoomSpinner != null) {
                    zoomSpinner.setEnabled(canEdit);
                    // The spinner value is only replaced when it differs from the boxed Double, so
                    // a refresh does not push an unchanged value back through the spinner. If the
                    // model holds another Number type, equals is always false and the value is set
                    // every time.
                    if(!Objects.equals(zoomSpinner.getValue(), (Double)cam.getZoom())) {
                        zoomSpinner.setValue(cam.getZoom());
                    }
                }
                if (activeCheckbox != null) {
                    activeCheckbox.setSelected(cam == activeGameCamera);
                }
            }
        }

        if (uiTextPanel != null) {
            uiTextPanel.setVisible(showUIText);
            if (showUIText) {
                JTextField textField = findComponentByName(uiTextPanel, "prop_ui_text", JTextField.class);
                if (textField != null) {
                    textField.setEditable(canEdit);
                    if (isButton) {
                        textField.setText(((UIButton) selectedObject).getText());
                    } else if (isLabel) {
                        textField.setText(((UILabel) selectedObject).getText());
                    } else {
                        textField.setText("");
                    }
                }
            }
        }

        if (charBodyPanel != null) {
            charBodyPanel.setVisible(showCharBodyProps);
            if (showCharBodyProps && selectedObject instanceof CharacterBody2D) {
                CharacterBody2D cb = (CharacterBody2D) selectedObject;
                JSpinner gravSpinner = findComponentByName(charBodyPanel, "prop_char_gravity", JSpinner.class);
                JSpinner jumpSpinner = findComponentByName(charBodyPanel, "prop_char_jump", JSpinner.class);
                JSpinner fallSpinner = findComponentByName(charBodyPanel, "prop_char_fall", JSpinner.class);
                JSpinner speedSpinner = findComponentByName(charBodyPanel, "prop_char_speed", JSpinner.class);
                if (gravSpinner != null) {
                    gravSpinner.setEnabled(canEdit);
                    if (!Objects.equals(gravSpinner.getValue(), (Double) cb.gravityScale)) gravSpinner.setValue(cb.gravityScale);
                }
                if (jumpSpinner != null) {
                    jumpSpinner.setEnabled(canEdit);
                    if (!Objects.equals(jumpSpinner.getValue(), (Double) cb.jumpVelocityImpulse)) jumpSpinner.setValue(cb.jumpVelocityImpulse);
                }
                if (fallSpinner != null) {
                    fallSpinner.setEnabled(canEdit);
                     if (!Objects.equals(fallSpinner.getValue(), (Double) cb.maxFallSpeed)) fallSpinner.setValue(cb.maxFallSpeed);
                }
                if (speedSpinner != null) {
                    speedSpinner.setEnabled(canEdit);
                    if (!Objects.equals(speedSpinner.getValue(), (Double) cb.defaultMoveSpeed)) speedSpinner.setValue(cb.defaultMoveSpeed);
                }
            }
        }

        if (colliderPanel != null) {
            colliderPanel.setVisible(showColliderOption);
            if (showColliderOption) {
                 JCheckBox colliderCheckbox = findComponentByName(colliderPanel, "prop_collider_check", JCheckBox.class);
                 if (colliderCheckbox != null) {
                     colliderCheckbox.setSelected(selectedObject.hasBoxCollider());
                     colliderCheckbox.setEnabled(canEdit);
                 }
            }
        }

        if (scriptPanel != null) {
             scriptPanel.setVisible(showScriptOption);
             if(showScriptOption) {
                JButton newBtn = findComponentByName(scriptPanel, "prop_script_new", JButton.class);
                JButton editBtn = findComponentByName(scriptPanel, "prop_script_edit", JButton.class);
                JButton detachBtn = findComponentByName(scriptPanel, "prop_script_detach", JButton.class);
                boolean hasScript = selectedObject.hasScript();
                 if (newBtn != null) newBtn.setEnabled(canEdit);
                 if (editBtn != null) editBtn.setEnabled(canEdit && hasScript);
                 if (detachBtn != null) detachBtn.setEnabled(canEdit && hasScript);
             }
        }

        rightPanel.revalidate();
        rightPanel.repaint();
    }

    // Depth-first search for a component with the given name and type
    private static <T extends Component> T findComponentByName(Container container, String name, Class<T> type) {
        // Any null argument yields null rather than an exception.
        if (container == null || name == null || type == null) return null;
        for (Component comp : container.getComponents()) {
            // The first match in component order wins. A component whose name matches but whose
            // type does not is still searched for children.
            if (name.equals(comp.getName()) && type.isInstance(comp)) return type.cast(comp);
            if (comp instanceof Container) {
                T found = findComponentByName((Container) comp, name, type);
                if (found != null) return found;
            }
        }
        return null;
    }

    static class SceneTreeCellRenderer extends DefaultTreeCellRenderer {
        private Icon folderIcon = UIManager.getIcon("Tree.closedIcon");
        private Icon openFolderIcon = UIManager.getIcon("Tree.openIcon");
        private Icon treeCameraIcon = UIManager.getIcon("InternalFrame.icon");
        private Icon imageIcon = UIManager.getIcon("Tree.leafIcon");
        private Icon scriptIcon = UIManager.getIcon("FileView.textIcon");
        private Icon assetsIcon = UIManager.getIcon("Tree.homeFolderIcon");
        /**
         * These icons are built once per renderer instance, not once per painted cell.
         */
        private Icon squareIcon = createSimpleIcon(Color.BLUE);
        private Icon circleIcon = createSimpleIcon(Color.RED);
        private Icon charIcon = createSimpleIcon(new Color(0,180,0));
        private Icon uiButtonIcon = createSimpleIcon(Color.ORANGE);
        private Icon uiLabelIcon = createSimpleIcon(Color.CYAN);
        private Icon defaultGOIcon = createSimpleIcon(Color.GRAY);
        private Icon createSimpleIcon(Color color) {
            // Each icon is 16x16 on a transparent background. The 12x12 fill starts at (2,2), and
            // the outline covers pixels 2 to 14 in both directions.
            BufferedImage image = new BufferedImage(16, 16, BufferedImage.TYPE_INT_ARGB);
            Graphics2D g2d = image.createGraphics();
            g2d.setColor(color);
            g2d.fillRect(2,2,12,12);
            g2d.setColor(color.darker());
            g2d.drawRect(2,2,12,12);
            // The Graphics2D is disposed once drawing is finished, as it is created fresh for each
            // icon.
            g2d.dispose();
            return new ImageIcon(image);
        }

        @Override
        public Component getTreeCellRendererComponent(JTree tree, Object value, boolean sel, boolean expanded, boolean leaf, int row, boolean hasFocus) {
            // The base renderer reuses one component for every cell. That is why each branch below
            // sets text, icon and foreground again, so nothing carries over from the previously
            // painted row.
            Component c = super.getTreeCellRendererComponent(tree, value, sel, expanded, leaf, row, hasFocus);
            Icon icon = null;
            String text = "";
            boolean hasScriptAttached = false;
            boolean isCurrentActiveCamera = false;
            boolean isNodeEnabled = isEditable();


            if (value instanceof DefaultMutableTreeNode) {
                DefaultMutableTreeNode node = (DefaultMutableTreeNode) value;
                Object userObject = node.getUserObject();

                if (userObject instanceof GameObject) {
                    GameObject go = (GameObject) userObject;
                    text = go.getName();
                    hasScriptAttached = go.hasScript();
                    if (go instanceof Camera2D && go == activeGameCamera) {
                        isCurrentActiveCamera = true;
                    }

                    // The first matching instanceof wins, so any type that extends another type in
                    // this chain must be tested before it. Types not listed, such as Triangle, get
                    // the grey default icon.
                    if (go instanceof Camera2D) icon = treeCameraIcon;
                    else if (go instanceof CharacterBody2D) icon = charIcon;
                    else if (go instanceof Square) icon = squareIcon;
                    else if (go instanceof Circle) icon = circleIcon;
                    else if (go instanceof ImageObject) icon = imageIcon;
                    else if (go instanceof UIButton) icon = uiButtonIcon;
                    else if (go instanceof UILabel) icon = uiLabelIcon;
                    else icon = defaultGOIcon;

                    // Objects pending a cut are shown greyed out
                    Color foreground = (isCutOperation && clipboardObjectId != null && clipboardObjectId.equals(go.getId()))
                                        ? Color.GRAY
                                        : UIManager.getColor("Tree.textForeground");
                    // A disabled tree overrides the cut-pending grey, so pending cuts are not
                    // distinguishable while editing is off.
                    if (!isNodeEnabled) {
                       foreground = UIManager.getColor("Label.disabledForeground");
                    }
                    setForeground(foreground);


                } else if (userObject instanceof String) {
                    text = (String) userObject;
                    // The assets root is matched by identity, so only that exact node gets the
                    // home-folder icon. Other string nodes are treated as folders.
                    if (node == assetsNode) icon = assetsIcon;
                    else icon = expanded ? openFolderIcon : folderIcon;
                     setForeground(isNodeEnabled ? UIManager.getColor("Tree.textForeground") : UIManager.getColor("Label.disabledForeground"));

                } else {
                     text = (userObject != null) ? userObject.toString() : "Null Node";
                     icon = leaf ? defaultGOIcon : (expanded ? openFolderIcon : folderIcon);
                     setForeground(isNodeEnabled ? UIManager.getColor("Tree.textForeground") : UIManager.getColor("Label.disabledForeground"));
                }

                String suffix = "";
                // When both apply, the active-camera tag always precedes the script tag, as in
                // "Camera [ACTIVE] [S]".
                if (isCurrentActiveCamera) suffix += " [ACTIVE]";
                if (hasScriptAttached) suffix += " [S]";
                setText(text + suffix);
                setIcon(icon);

            } else {
                setText(value != null ? value.toString() : "Invalid Node");
                setIcon(defaultGOIcon);
                setForeground(isNodeEnabled ? UIManager.getColor("Tree.textForeground") : UIManager.getColor("Label.disabledForeground"));
            }
            c.setEnabled(isNodeEnabled);
            return c;
        }
    }

    static class FileTreeCellRenderer extends DefaultTreeCellRenderer {
        private Icon sceneIcon = UIManager.getIcon("FileView.hardDriveIcon");

        @Override
        public Component getTreeCellRendererComponent(JTree tree, Object value, boolean sel, boolean expanded, boolean leaf, int row, boolean hasFocus) {
            super.getTreeCellRendererComponent(tree, value, sel, expanded, leaf, row, hasFocus);
            Object userObject = (value instanceof DefaultMutableTreeNode) ? ((DefaultMutableTreeNode) value).getUserObject() : null;
            if (userObject instanceof File) {
                File file = (File) userObject;
                setText(fileSystemView.getSystemDisplayName(file));
                // The extension check is case-insensitive and only applies to regular files, so a
                // directory named "x.scene" keeps its system icon.
                if (file.isFile() && file.getName().toLowerCase().endsWith(".scene")) {
                    setIcon(sceneIcon);
                } else {
                    setIcon(fileSystemView.getSystemIcon(file));
                }
                setToolTipText(file.getAbsolutePath());
            } else {
                // Nodes that do not hold a File fall back to the look-and-feel's standard tree
                // icons.
                setIcon(UIManager.getIcon(leaf ? "Tree.leafIcon" : (expanded ? "Tree.openIcon" : "Tree.closedIcon")));
                // The tooltip is cleared because this renderer instance is reused, and a non-file
                // row would otherwise keep the last file's path.
                setToolTipText(null);
            }
            return this;
        }
    }

}
