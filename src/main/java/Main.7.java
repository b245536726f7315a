import java.awt.BorderLayout;
import java.awt.Component;
import java.awt.Dimension;
import java.awt.FlowLayout;
import java.awt.GridBagConstraints;
import java.awt.GridBagLayout;
import java.awt.Insets;
import java.awt.event.FocusAdapter;
import java.awt.event.FocusEvent;
import javax.swing.BorderFactory;
import javax.swing.Box;
import javax.swing.BoxLayout;
import javax.swing.JButton;
import javax.swing.JCheckBox;
import javax.swing.JFrame;
import javax.swing.JLabel;
import javax.swing.JOptionPane;
import javax.swing.JPanel;
import javax.swing.JScrollPane;
import javax.swing.JSpinner;
import javax.swing.JTextArea;
import javax.swing.JTextField;
import javax.swing.SpinnerNumberModel;
import javax.swing.tree.DefaultMutableTreeNode;
import javax.swing.tree.DefaultTreeModel;

public class Main {

    private static JFrame frame;
    private static JPanel canvasPanel;
    private static DefaultTreeModel sceneTreeModel;
    private static DefaultMutableTreeNode sceneRoot;

    /**
     * Null when nothing is selected; every handler checks for that before touching the object.
     */
    static GameObject selectedObject = null;

    /**
     * Every inspector handler checks this through isEditable, so edits are accepted only outside
     * game view.
     */
    static boolean isGameViewActive = false;

    // --- UI & Layout Setup ---

    private static JPanel createDownPanelContent(String content) {
        // Read-only text inside a scroll pane, so long content can be scrolled but not edited.
        JPanel panel = new JPanel(new BorderLayout());
        JTextArea textArea = new JTextArea(content);
        textArea.setEditable(false);
        panel.add(new JScrollPane(textArea), BorderLayout.CENTER);
        return panel;
    }

    // --- Inspector Panel ---
    private static JPanel createRightPanel() {
        JPanel panel = new JPanel();
        panel.setLayout(new BoxLayout(panel, BoxLayout.Y_AXIS));
        panel.setBorder(BorderFactory.createTitledBorder("Inspector"));
        panel.add(createPropertySection());
        panel.add(Box.createVerticalStrut(5));
        panel.add(createCameraSection());
        panel.add(Box.createVerticalStrut(5));
        panel.add(createUITextSection());
        panel.add(Box.createVerticalStrut(5));
        panel.add(createCharacterBodySection());
        panel.add(Box.createVerticalStrut(5));
        panel.add(createColliderSection());
        panel.add(Box.createVerticalStrut(5));
        panel.add(createScriptSection());
        // The glue takes up spare height, so the fixed-height sections stay packed at the top.
        panel.add(Box.createVerticalGlue());
        return panel;
    }

    private static JPanel createPropertySection() {
        JPanel propsPanel = new JPanel(new GridBagLayout());
        propsPanel.setBorder(BorderFactory.createTitledBorder("Transform & General"));
        // No section or field is kept in a field of this class, so these names are the only handle
        // to them once the method returns.
        propsPanel.setName("propertySection");
        // The vertical BoxLayout aligns children by alignmentX; every section uses LEFT_ALIGNMENT
        // so their edges line up.
        propsPanel.setAlignmentX(Component.LEFT_ALIGNMENT);
        GridBagConstraints gbc = new GridBagConstraints();
        // With gridy RELATIVE, each component goes to the first free row of its own column, so
        // every label in column 0 lines up with the field added after it in column 1.
        gbc.gridx = 0; gbc.gridy = GridBagConstraints.RELATIVE; gbc.anchor = GridBagConstraints.WEST; gbc.fill = GridBagConstraints.HORIZONTAL; gbc.insets = new Insets(2, 5, 2, 5);
        gbc.weightx = 0.0; gbc.fill = GridBagConstraints.NONE; propsPanel.add(new JLabel("Name:"), gbc);
        gbc.gridx = 1; gbc.weightx = 1.0; gbc.fill = GridBagConstraints.HORIZONTAL;
        JTextField nameField = new JTextField(15); nameField.setName("prop_name"); nameField.setToolTipText("Unique name for the GameObject");
        // The name is saved both on Enter and on focus loss. When Enter is followed by focus loss,
        // the second call sees an unchanged name and does nothing.
        FocusAdapter nameFocusAdapter = new FocusAdapter() { @Override public void focusLost(FocusEvent e) { saveName(nameField); } };
        nameField.addFocusListener(nameFocusAdapter); nameField.addActionListener(e -> saveName(nameField)); propsPanel.add(nameField, gbc);
        gbc.gridx = 0; gbc.weightx = 0.0; gbc.fill = GridBagConstraints.NONE; propsPanel.add(new JLabel("Position:"), gbc);
        gbc.gridx = 1; gbc.weightx = 1.0; gbc.fill = GridBagConstraints.HORIZONTAL;
        // Position and size are display only; the user can edit only the name and the colour here.
        JTextField posField = new JTextField(15); posField.setName("prop_position"); posField.setEditable(false); posField.setToolTipText("World coordinates (X, Y)");
        propsPanel.add(posField, gbc);
        gbc.gridx = 0; gbc.weightx = 0.0; gbc.fill = GridBagConstraints.NONE; JLabel sizeLabel = new JLabel("Size:"); sizeLabel.setName("prop_size_label"); propsPanel.add(sizeLabel, gbc);
        gbc.gridx = 1; gbc.weightx = 1.0; gbc.fill = GridBagConstraints.HORIZONTAL;
        JTextField sizeField = new JTextField(15); sizeField.setName("prop_size"); sizeField.setEditable(false); sizeField.setToolTipText("Dimensions or radius (Display Only)");
        propsPanel.add(sizeField, gbc);
        gbc.gridx = 0; gbc.weightx = 0.0; gbc.fill = GridBagConstraints.NONE; JLabel colorLabel = new JLabel("Color:"); colorLabel.setName("prop_color_label"); propsPanel.add(colorLabel, gbc);
        // Fill NONE keeps the colour button at its 80x20 preferred size instead of stretching it
        // across the column.
        gbc.gridx = 1; gbc.weightx = 1.0; gbc.fill = GridBagConstraints.NONE; gbc.anchor = GridBagConstraints.WEST;
        // Opaque with no border, so the button's background colour shows as a plain swatch.
        JButton colorButton = new JButton(" "); colorButton.setName("prop_color"); colorButton.setOpaque(true); colorButton.setBorderPainted(false);
        colorButton.setPreferredSize(new Dimension(80, 20)); colorButton.setToolTipText("Click to change object color");
        colorButton.addActionListener(e -> chooseObjectColor(colorButton));
        propsPanel.add(colorButton, gbc);
        gbc.gridx = 0; gbc.anchor = GridBagConstraints.WEST;
        // This must run after all rows are added, because it measures the finished preferred
        // height. The cap stops the vertical BoxLayout from stretching the section taller, while
        // Short.MAX_VALUE still lets it fill the inspector's width.
        propsPanel.setMaximumSize(new Dimension(Short.MAX_VALUE, propsPanel.getPreferredSize().height + 10));
        propsPanel.setVisible(false); return propsPanel;
    }

    private static JPanel createCameraSection() {
        JPanel cameraPanel = new JPanel(new GridBagLayout());
        cameraPanel.setBorder(BorderFactory.createTitledBorder("Camera Properties"));
        cameraPanel.setName("cameraSection");
        cameraPanel.setAlignmentX(Component.LEFT_ALIGNMENT);

        GridBagConstraints gbc = new GridBagConstraints();
        gbc.gridx = 0; gbc.gridy = 0; gbc.anchor = GridBagConstraints.WEST; gbc.fill = GridBagConstraints.HORIZONTAL; gbc.insets = new Insets(2, 5, 2, 5);

        // Zoom Spinner
        gbc.weightx = 0.0; gbc.fill = GridBagConstraints.NONE; cameraPanel.add(new JLabel("Zoom:"), gbc);
        gbc.gridx = 1; gbc.weightx = 1.0; gbc.fill = GridBagConstraints.HORIZONTAL;
        // Zoom starts at 1.0 and stays within 0.1 to 20.0, moving in steps of 0.1.
        JSpinner zoomSpinner = new JSpinner(new SpinnerNumberModel(1.0, 0.1, 20.0, 0.1)); // Initial, min, max, step
        zoomSpinner.setName("prop_camera_zoom");
        zoomSpinner.setToolTipText("Game camera zoom level (runtime)");
        zoomSpinner.addChangeListener(e -> saveCameraZoom(zoomSpinner));
        cameraPanel.add(zoomSpinner, gbc);
        
        // Is Active Checkbox
        gbc.gridx = 0; gbc.gridy = 1; gbc.weightx = 0.0; gbc.fill = GridBagConstraints.NONE; cameraPanel.add(new JLabel("Active:"), gbc);
        gbc.gridx = 1; gbc.weightx = 1.0; gbc.fill = GridBagConstraints.HORIZONTAL;
        JCheckBox activeCheckbox = new JCheckBox();
        activeCheckbox.setName("prop_camera_active");
        // Disabled, so the user cannot change which camera is active from here.
        activeCheckbox.setEnabled(false); // Display only
        activeCheckbox.setToolTipText("Is this the camera used when the game runs?");
        cameraPanel.add(activeCheckbox, gbc);

        cameraPanel.setMaximumSize(new Dimension(Short.MAX_VALUE, cameraPanel.getPreferredSize().height + 10));
        cameraPanel.setVisible(false); // Hidden by default
        return cameraPanel;
    }

    private static JPanel createUITextSection() {
        JPanel uiPanel = new JPanel(new GridBagLayout());
        uiPanel.setBorder(BorderFactory.createTitledBorder("UI Properties"));
        uiPanel.setName("uiTextSection");
        uiPanel.setAlignmentX(Component.LEFT_ALIGNMENT);
        GridBagConstraints gbc = new GridBagConstraints();
        gbc.gridx = 0; gbc.gridy = 0; gbc.anchor = GridBagConstraints.WEST; gbc.fill = GridBagConstraints.HORIZONTAL; gbc.insets = new Insets(2, 5, 2, 5);
        gbc.weightx = 0.0; gbc.fill = GridBagConstraints.NONE; uiPanel.add(new JLabel("Text:"), gbc);
        gbc.gridx = 1; gbc.weightx = 1.0; gbc.fill = GridBagConstraints.HORIZONTAL;
        JTextField textField = new JTextField(15); textField.setName("prop_ui_text"); textField.setToolTipText("Text content for Button or Label");
        FocusAdapter textFocusAdapter = new FocusAdapter() { @Override public void focusLost(FocusEvent e) { saveUIText(textField); } };
        textField.addFocusListener(textFocusAdapter); textField.addActionListener(e -> saveUIText(textField)); uiPanel.add(textField, gbc);
        uiPanel.setMaximumSize(new Dimension(Short.MAX_VALUE, uiPanel.getPreferredSize().height + 10));
        uiPanel.setVisible(false); return uiPanel;
    }

    private static JPanel createCharacterBodySection() {
        JPanel charPanel = new JPanel(new GridBagLayout());
        charPanel.setBorder(BorderFactory.createTitledBorder("CharacterBody2D Physics"));
        charPanel.setName("characterBodySection");
        charPanel.setAlignmentX(Component.LEFT_ALIGNMENT);
        GridBagConstraints gbc = new GridBagConstraints();
        gbc.gridx = 0; gbc.gridy = GridBagConstraints.RELATIVE; gbc.anchor = GridBagConstraints.WEST; gbc.fill = GridBagConstraints.HORIZONTAL; gbc.insets = new Insets(2, 5, 2, 5);
        // Gravity Scale Spinner
        gbc.weightx = 0.0; gbc.fill = GridBagConstraints.NONE; charPanel.add(new JLabel("Gravity Scale:"), gbc);
        gbc.gridx = 1; gbc.weightx = 1.0; gbc.fill = GridBagConstraints.HORIZONTAL;
        // Gravity defaults to 700 and ranges over 0..5000 in steps of 50.
        JSpinner gravSpinner = new JSpinner(new SpinnerNumberModel(700.0, 0.0, 5000.0, 50.0)); gravSpinner.setName("prop_char_gravity"); gravSpinner.setToolTipText("Gravity acceleration (pixels/sec^2)");
        gravSpinner.addChangeListener(e -> saveCharacterProperty((JSpinner)e.getSource(), "gravityScale")); charPanel.add(gravSpinner, gbc);
        // Jump Impulse Spinner
        gbc.gridx = 0; gbc.weightx = 0.0; gbc.fill = GridBagConstraints.NONE; charPanel.add(new JLabel("Jump Impulse:"), gbc);
        gbc.gridx = 1; gbc.weightx = 1.0; gbc.fill = GridBagConstraints.HORIZONTAL;
        // Jump impulse is limited to -1500..0. With screen y growing downward, a negative velocity
        // points up, unlike max fall speed, which is positive and downward.
        JSpinner jumpSpinner = new JSpinner(new SpinnerNumberModel(-350.0, -1500.0, 0.0, 25.0)); jumpSpinner.setName("prop_char_jump"); jumpSpinner.setToolTipText("Initial vertical velocity on jump (pixels/sec)");
        jumpSpinner.addChangeListener(e -> saveCharacterProperty((JSpinner)e.getSource(), "jumpVelocityImpulse")); charPanel.add(jumpSpinner, gbc);
        // Max Fall Speed Spinner
        gbc.gridx = 0; gbc.weightx = 0.0; gbc.fill = GridBagConstraints.NONE; charPanel.add(new JLabel("Max Fall Speed:"), gbc);
        gbc.gridx = 1; gbc.weightx = 1.0; gbc.fill = GridBagConstraints.HORIZONTAL;
        JSpinner fallSpinner = new JSpinner(new SpinnerNumberModel(1000.0, 0.0, 5000.0, 50.0)); fallSpinner.setName("prop_char_fall"); fallSpinner.setToolTipText("Maximum downward velocity (pixels/sec)");
        fallSpinner.addChangeListener(e -> saveCharacterProperty((JSpinner)e.getSource(), "maxFallSpeed")); charPanel.add(fallSpinner, gbc);
        // Default Move Speed Spinner
        gbc.gridx = 0; gbc.weightx = 0.0; gbc.fill = GridBagConstraints.NONE; charPanel.add(new JLabel("Move Speed:"), gbc);
        gbc.gridx = 1; gbc.weightx = 1.0; gbc.fill = GridBagConstraints.HORIZONTAL;
        JSpinner speedSpinner = new JSpinner(new SpinnerNumberModel(200.0, 0.0, 1000.0, 20.0)); speedSpinner.setName("prop_char_speed"); speedSpinner.setToolTipText("Default horizontal movement speed (pixels/sec)");
        speedSpinner.addChangeListener(e -> saveCharacterProperty((JSpinner)e.getSource(), "defaultMoveSpeed")); charPanel.add(speedSpinner, gbc);
        gbc.gridx = 0; // Reset
        charPanel.setMaximumSize(new Dimension(Short.MAX_VALUE, charPanel.getPreferredSize().height + 10));
        charPanel.setVisible(false); return charPanel;
    }

    private static void saveCharacterProperty(JSpinner spinner, String propertyName) {
        if (selectedObject instanceof CharacterBody2D charBody && isEditable()) {
             Object valueObj = spinner.getValue();
             if (valueObj instanceof Number) {
                 double value = ((Number) valueObj).doubleValue();
                 try {
                     // These case labels must match the strings passed in
                     // createCharacterBodySection; an unknown name falls through the switch and
                     // changes nothing.
                     switch (propertyName) {
                         case "gravityScale":
                             if (charBody.gravityScale != value) { charBody.gravityScale = value; }
                             break;
                         case "jumpVelocityImpulse":
                             if (charBody.jumpVelocityImpulse != value) { charBody.jumpVelocityImpulse = value; }
                             break;
                         case "maxFallSpeed":
                              if (charBody.maxFallSpeed != value) { charBody.maxFallSpeed = value; }
                             break;
                         case "defaultMoveSpeed":
                             if (charBody.defaultMoveSpeed != value) { charBody.defaultMoveSpeed = value; }
                             break;
                     }
                 } catch (Exception ex) {
                     System.err.println("Error setting character property '" + propertyName + "': " + ex);
                 }
             }
         } else if (!isEditable() && selectedObject instanceof CharacterBody2D charBody) {
             // Revert spinner if change occurred in Game View
             try {
                 // Setting the spinner back triggers this listener again; that pass finds the
                 // spinner already equal to the field, and a number model raises no change event
                 // for an equal value, so the revert does not loop.
                 switch(propertyName) {
                     case "gravityScale": spinner.setValue(charBody.gravityScale); break;
                     case "jumpVelocityImpulse": spinner.setValue(charBody.jumpVelocityImpulse); break;
                     case "maxFallSpeed": spinner.setValue(charBody.maxFallSpeed); break;
                     case "defaultMoveSpeed": spinner.setValue(charBody.defaultMoveSpeed); break;
                 }
             } catch(Exception e) {
                 System.err.println("Error reverting spinner for '" + propertyName + "': " + e);
             }
         }
    }

    private static JPanel createColliderSection() {
        JPanel colliderPanel = new JPanel(new FlowLayout(FlowLayout.LEFT, 5, 0));
        colliderPanel.setBorder(BorderFactory.createTitledBorder("Physics Collider"));
        colliderPanel.setName("colliderSection");
        colliderPanel.setAlignmentX(Component.LEFT_ALIGNMENT);
        JCheckBox colliderCheckbox = new JCheckBox("Enable Box Collider");
        colliderCheckbox.setName("prop_collider_check");
        colliderCheckbox.setToolTipText("Enable physics collision shape");
        // Collider toggling is ignored for CharacterBody2D, Camera2D, UIButton and UILabel. In
        // game view the box goes back to the object's state; setSelected fires no action event, so
        // this cannot re-enter.
        colliderCheckbox.addActionListener(e -> { if (selectedObject != null && isEditable()) { if (!(selectedObject instanceof CharacterBody2D) && !(selectedObject instanceof Camera2D) && !(selectedObject instanceof UIButton) && !(selectedObject instanceof UILabel)) { selectedObject.setHasBoxCollider(colliderCheckbox.isSelected()); canvasPanel.repaint(); } } else if (!isEditable() && selectedObject != null) { colliderCheckbox.setSelected(selectedObject.hasBoxCollider()); } });
        colliderPanel.add(colliderCheckbox);
        colliderPanel.setMaximumSize(new Dimension(Short.MAX_VALUE, colliderPanel.getPreferredSize().height + 10));
        colliderPanel.setVisible(false); return colliderPanel;
    }

    private static JPanel createScriptSection() {
        JPanel scriptPanel = new JPanel(new FlowLayout(FlowLayout.LEFT, 5, 0));
        scriptPanel.setBorder(BorderFactory.createTitledBorder("Scripting"));
        scriptPanel.setName("scriptPanel");
        scriptPanel.setAlignmentX(Component.LEFT_ALIGNMENT);
        JButton newScriptButton = new JButton("New");
        newScriptButton.setName("prop_script_new");
        newScriptButton.setToolTipText("Create/attach new script");
        newScriptButton.setMargin(new Insets(2, 5, 2, 5));
        // New and Detach need only a selection, but Edit also needs an attached script.
        newScriptButton.addActionListener(e -> { if (selectedObject != null && isEditable()) { openCodeEditor(selectedObject, true); } });
        JButton editScriptButton = new JButton("Edit");
        editScriptButton.setName("prop_script_edit");
        editScriptButton.setToolTipText("Edit attached script");
        editScriptButton.setMargin(new Insets(2, 5, 2, 5));
        editScriptButton.addActionListener(e -> { if (selectedObject != null && selectedObject.hasScript() && isEditable()) { openCodeEditor(selectedObject, false); } });
        JButton detachScriptButton = new JButton("Detach");
        detachScriptButton.setName("prop_script_detach");
        detachScriptButton.setToolTipText("Remove script from this object");
        detachScriptButton.setMargin(new Insets(2, 5, 2, 5));
        detachScriptButton.addActionListener(e -> { if (selectedObject != null && isEditable()) { detachScript(selectedObject); } });
        scriptPanel.add(newScriptButton);
        scriptPanel.add(editScriptButton);
        scriptPanel.add(detachScriptButton);
        scriptPanel.setMaximumSize(new Dimension(Short.MAX_VALUE, scriptPanel.getPreferredSize().height + 10));
        scriptPanel.setVisible(false); return scriptPanel;
    }

    // --- Editor Logic Methods ---

    private static boolean isEditable() { return !isGameViewActive; }

    /**
     * Blank and duplicate names are refused, and the field goes back to the current name. In game
     * view the field is reset to the current name, or to empty when nothing is selected.
     */
    private static void saveName(JTextField nameField) {
         if (selectedObject != null && isEditable()) {
            String newName = nameField.getText().trim();
            if (newName.isEmpty()) { JOptionPane.showMessageDialog(frame, "Name cannot be empty.", "Invalid Name", JOptionPane.WARNING_MESSAGE); nameField.setText(selectedObject.getName()); return; }
            if (!newName.equals(selectedObject.getName())) {
                if (isNameInUse(newName, selectedObject)) { JOptionPane.showMessageDialog(frame, "Name '" + newName + "' is already in use.", "Duplicate Name", JOptionPane.WARNING_MESSAGE); nameField.setText(selectedObject.getName());
                } else {
                    System.out.println("Renaming object '" + selectedObject.getName() + "' to '" + newName + "' via Inspector.");
                    selectedObject.setName(newName);
                    // The tree node shows the object's name, so the model must be told the node
                    // changed. The node can be missing, in which case only the object is renamed.
                    DefaultMutableTreeNode node = findNodeByUserObject(sceneRoot, selectedObject); if (node != null) { sceneTreeModel.nodeChanged(node); }
                }
            }
        } else if (!isEditable()) { nameField.setText(selectedObject != null ? selectedObject.getName() : "");
        }
    }

     /**
      * In game view the spinner is reset to the camera's zoom instead of changing it. As with the
      * physics spinners, the reset raises no second change event once the values match.
      */
     private static void saveCameraZoom(JSpinner zoomSpinner) {
         if (selectedObject instanceof Camera2D cam && isEditable()) {
             Object valueObj = zoomSpinner.getValue();
             if (valueObj instanceof Number) {
                 double newZoom = ((Number)valueObj).doubleValue();
                 if (cam.getZoom() != newZoom) {
                      cam.setZoom(newZoom);
                      // Only repaint canvas if in game mode
                      if (isGameViewActive) canvasPanel.repaint();
                 }
             }
         } else if (!isEditable() && selectedObject instanceof Camera2D cam) {
             // Revert spinner if changed in game mode
             zoomSpinner.setValue(cam.getZoom());
         }
    }

}
