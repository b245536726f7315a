import java.awt.BasicStroke;
import java.awt.Color;
import java.awt.Font;
import java.awt.FontMetrics;
import java.awt.Graphics2D;
import java.awt.geom.Point2D;
import java.awt.geom.Rectangle2D;
import java.awt.image.BufferedImage;
import java.util.ArrayList;
import java.util.List;
import java.util.UUID;

public class Main {

    // --- Data Structures ---

    // Base class for all objects
    abstract static class GameObject {
        protected double x, y; protected Color color = Color.WHITE; protected String name = "GameObject"; protected boolean hasBoxCollider = false; protected String script = ""; private final UUID id;

        public GameObject(double x, double y) {
            this.x = x; this.y = y; this.id = UUID.randomUUID();
        }

        public abstract void draw(Graphics2D g2d);
        // Gets the world-coordinate bounds for basic collision checks
        public abstract Rectangle2D getBounds();

        public Point2D getCenterWorld() {
            Rectangle2D bounds = getBounds();
            // Default center calculation based on its bounding box
            return new Point2D.Double(bounds.getCenterX(), bounds.getCenterY());
        }

        // Getters/Setters
        public double getX() { return x; } public double getY() { return y; }
        public void setX(double x) { this.x = x; } public void setY(double y) { this.y = y; }
        public Color getColor() { return color; } public void setColor(Color color) { this.color = color; } public String getName() { return name; }
        public void setName(String name) { this.name = name; } public boolean hasBoxCollider() { return hasBoxCollider; }
        public void setHasBoxCollider(boolean hasBoxCollider) { this.hasBoxCollider = hasBoxCollider; } public String getScript() { return script; }
        /**
         * Null is stored as an empty string. hasScript also treats whitespace-only scripts as
         * having no script.
         */
        public void setScript(String script) { this.script = (script == null) ? "" : script; } public boolean hasScript() { return script != null && !script.trim().isEmpty(); }
        public UUID getId() { return id; } public String getIdString() { return id.toString(); }

        // Bridge methods
        public String get_name() { return getName(); }
        /**
         * Returns a new Vector2, so changing it does not move the object. Use set_position for
         * that.
         */
        public Vector2 get_position() { return new Vector2(x, y); }
        public void set_position(double worldX, double worldY) { setX(worldX); setY(worldY); }
        /**
         * A null position is ignored and the object stays where it is.
         */
        public void set_position(Vector2 pos) { if (pos != null) { setX(pos.x); setY(pos.y); } }

        @Override public String toString() { return name; }
        /**
         * Identity is the random UUID plus the exact runtime class. Two objects with equal
         * positions and names are still different keys in sets and maps.
         */
        @Override public boolean equals(Object o) { if (this == o) return true; if (o == null || getClass() != o.getClass()) return false; GameObject that = (GameObject) o; return id.equals(that.id); }
        @Override public int hashCode() { return id.hashCode(); }
    }

    // --- Concrete Drawable Objects ---
    private static class Square extends GameObject { public double width, height; public Square(double x, double y, double width, double height) { super(x, y); this.width = width; this.height = height; this.name = "Square"; } @Override public void draw(Graphics2D g2d) { g2d.setColor(color); g2d.fillRect((int) x, (int) y, (int) width, (int) height); } @Override public Rectangle2D getBounds() { return new Rectangle2D.Double(x, y, width, height); } }
    /**
     * Unlike Square, x and y are the center here, and getBounds extends radius in every direction.
     */
    private static class Circle extends GameObject { public double radius; public Circle(double x, double y, double radius) { super(x, y); this.radius = radius; this.name = "Circle"; } @Override public void draw(Graphics2D g2d) { g2d.setColor(color); g2d.fillOval((int) (x - radius), (int) (y - radius), (int) (2 * radius), (int) (2 * radius)); } @Override public Rectangle2D getBounds() { return new Rectangle2D.Double(x - radius, y - radius, 2 * radius, 2 * radius); } @Override public Point2D getCenterWorld() { return new Point2D.Double(this.x, this.y); } }
    /**
     * The apex is at x,y and the base lies below it. The height is truncated, so size 100 gives
     * 86. The center is two thirds of the height below the apex, which is the centroid.
     */
    private static class Triangle extends GameObject { public double size; public Triangle(double x, double y, double size) { super(x, y); this.size = size; this.name = "Triangle"; } private int getHeight() { return (int) (Math.sqrt(3.0) / 2.0 * size); } @Override public void draw(Graphics2D g2d) { int h = getHeight(); int halfSize = (int) (size / 2.0); int[] xPoints = {(int) x, (int) (x + halfSize), (int) (x - halfSize)}; int[] yPoints = {(int) y, (int) (y + h), (int) (y + h)}; g2d.setColor(color); g2d.fillPolygon(xPoints, yPoints, 3); } @Override public Rectangle2D getBounds() { return new Rectangle2D.Double(x - size / 2.0, y, size, getHeight()); } @Override public Point2D getCenterWorld() { return new Point2D.Double(this.x, this.y + getHeight() * (2.0 / 3.0)); } }
    /**
     * The corner arc is min(width, height), so the shorter sides become full half-circles.
     * Non-positive sizes draw nothing.
     */
    private static class Capsule extends GameObject { public double width, height; public Capsule(double x, double y, double width, double height) { super(x, y); this.width = width; this.height = height; this.name = "Capsule"; } @Override public void draw(Graphics2D g2d) { g2d.setColor(color); double diameter = Math.min(width, height); if (width > 0 && height > 0) { g2d.fillRoundRect((int) x, (int) y, (int) width, (int) height, (int) diameter, (int) diameter); } } @Override public Rectangle2D getBounds() { return new Rectangle2D.Double(x, y, width, height); } }
    /**
     * Without an image, a 30 by 30 placeholder is drawn. getBounds reports the same size, so
     * selection still works.
     */
    private static class ImageObject extends GameObject { private transient BufferedImage image; private String originalFileName; public ImageObject(double x, double y, BufferedImage image, String fileName) { super(x, y); this.image = image; this.originalFileName = fileName; this.name = "ImageObject"; this.hasBoxCollider = false; } @Override public void draw(Graphics2D g2d) { if (image != null) { g2d.drawImage(image, (int) x, (int) y, null); } else { g2d.setColor(Color.MAGENTA); g2d.drawRect((int) x, (int) y, 30, 30); g2d.drawLine((int) x, (int) y, (int) x + 30, (int) y + 30); g2d.drawString("?", (int) x + 10, (int) y + 20); } } @Override public Rectangle2D getBounds() { return new Rectangle2D.Double(x, y, (image != null ? image.getWidth() : 30), (image != null ? image.getHeight() : 30)); } public BufferedImage getImage() { return image; } public String getOriginalFileName() { return originalFileName; } }
    /**
     * Text is centered by its string bounds plus ascent. For a 40 px high button with 17 px text
     * and ascent 14, the baseline sits 25.5 px below y, truncated to an int.
     */
    static class UIButton extends GameObject { public double width, height; private String text; private Font font = new Font("SansSerif", Font.BOLD, 14); private Color textColor = Color.BLACK; public UIButton(double x, double y, double width, double height, String text) { super(x, y); this.width = width; this.height = height; this.text = text; this.name = "Button"; this.color = Color.LIGHT_GRAY; this.hasBoxCollider = false; } @Override public void draw(Graphics2D g2d) { g2d.setColor(color); g2d.fillRect((int)x, (int)y, (int)width, (int)height); g2d.setColor(color.darker()); g2d.drawRect((int)x, (int)y, (int)width, (int)height); if (text != null && !text.isEmpty()) { g2d.setFont(font); FontMetrics fm = g2d.getFontMetrics(); Rectangle2D textBounds = fm.getStringBounds(text, g2d); int textX = (int) (x + (width - textBounds.getWidth()) / 2); int textY = (int) (y + (height - textBounds.getHeight()) / 2 + fm.getAscent()); g2d.setColor(textColor); g2d.drawString(text, textX, textY); } } @Override public Rectangle2D getBounds() { return new Rectangle2D.Double(x, y, width, height); } public String getText() { return text; } public void setText(String text) { this.text = text; } public void click() { executeScriptFunction(this, "_on_button_pressed"); } public String get_text() { return getText(); } public void set_text(String newText) { setText(newText); } }
    /**
     * The default background has alpha 0, so no fill is drawn. Text is inset 2 px from the
     * top-left corner.
     */
    static class UILabel extends GameObject { public double width, height; private String text; private Font font = new Font("SansSerif", Font.PLAIN, 14); private Color textColor = Color.WHITE; public UILabel(double x, double y, double width, double height, String text) { super(x, y); this.width = width; this.height = height; this.text = text; this.name = "Label"; this.color = new Color(0,0,0,0); this.hasBoxCollider = false; } @Override public void draw(Graphics2D g2d) { if (color.getAlpha() > 0) { g2d.setColor(color); g2d.fillRect((int)x, (int)y, (int)width, (int)height); } if (text != null && !text.isEmpty()) { g2d.setFont(font); FontMetrics fm = g2d.getFontMetrics(); int textX = (int) x + 2; int textY = (int) y + fm.getAscent() + 2; g2d.setColor(textColor); g2d.drawString(text, textX, textY); } } @Override public Rectangle2D getBounds() { return new Rectangle2D.Double(x, y, width, height); } public String getText() { return text; } public void setText(String text) { this.text = text; } public String get_text() { return getText(); } public void set_text(String newText) { setText(newText); } }

    // CharacterBody2D class represents a character with physics properties
    static class CharacterBody2D extends GameObject {
            // Size of the character
            public double width, height;
            // Position restored when the game is reset
            private double initialX, initialY;

            //Input flags - Store the *current state* of actions set by the script
            private boolean input_moveLeft = false;
            private boolean input_moveRight = false;
            private boolean input_moveUp = false;
            private boolean input_moveDown = false;
            private boolean input_jump = false; // Jump is often momentary

            public Vector2 velocity = new Vector2(0, 0); // X velocity, Y velocity (down is positive)
            public boolean isOnFloor = false;

            // --- Character Body Physics Config ---
            public double gravityScale = 700.0; // Gravity acceleration for this body
            public double jumpVelocityImpulse = -350.0; // Upward velocity applied on jump
            public double maxFallSpeed = 1000.0; // Terminal velocity
            // --- Horizontal Movement Config ---
            public double defaultMoveSpeed = 200.0; // px/sec

        public CharacterBody2D(double x, double y, double width, double height) {
            super(x, y);
            this.width = width;
            this.height = height;
            this.name = "CharacterBody2D";
            this.hasBoxCollider = true;
            this.color = Color.GREEN;
        }

        @Override
        public void draw(Graphics2D g2d) {
            g2d.setColor(color);
            g2d.fillRect((int) x, (int) y, (int) width, (int) height);

            // Draw velocity vector for debugging
            if(gameRunning) { // Only draw during game run
                g2d.setColor(Color.CYAN);
                Point2D center = getCenterWorld();
                // At 0.1, a velocity of 200 px/s draws a 20 px line from the center.
                double scale = 0.1; // Scale down the vector length for display
                g2d.drawLine((int)center.getX(), (int)center.getY(), (int)(center.getX() + velocity.x * scale), (int)(center.getY() + velocity.y * scale));
            }
        }

        @Override
        public Rectangle2D getBounds() {
            return new Rectangle2D.Double(x, y, width, height);
        }

        // Apply gravity - called from Java update loop
         public void applyGravity(double delta) {
            // At 700 px/s², a jump of -350 reaches its apex after 0.5 s and about 87.5 px, before
            // per-frame rounding. From rest, the fall speed reaches the 1000 cap after about 1.43
            // s.
            if (!isOnFloor || velocity.y < 0) { // Apply gravity if airborne or jumping upwards
                 velocity.y += gravityScale * delta;         // Apply body's gravity scale
                 velocity.y = Math.min(velocity.y, maxFallSpeed); // Clamp fall speed
            } else if (isOnFloor && velocity.y > 0) { // On floor and trying to fall
                 velocity.y = 0; // Stop falling if already on floor
             }
         }

        // Apply final calculated velocity to position - called from Java update loop
         public void applyFinalVelocity(double delta) {
             // Simple Euler step. At 60 frames per second and 200 px/s, the body moves about 3.33
             // px per frame.
             x += velocity.x * delta;
             y += velocity.y * delta;
         }


         public void storeInitialPosition() {
            initialX = this.x;
            initialY = this.y;
        }

        /**
         * storeInitialPosition must run first. Otherwise the body returns to 0,0, the Java default
         * for the fields.
         */
        public void resetToInitialPosition() {
            this.x = initialX;
            this.y = initialY;
            this.velocity = new Vector2(0, 0); // Reset velocity
            // Reset input flags set by scripts
            this.input_moveLeft = false;
            this.input_moveRight = false;
            this.input_moveUp = false;
            this.input_moveDown = false;
            this.input_jump = false;
            this.isOnFloor = false; // Re-evaluate floor status on next frame
        }

        // --- Methods called via the script bridge ---

        // Sets an input flag for the named action
        public void setInputFlag(String action, boolean pressed) {
            // A null action throws NullPointerException from the string switch. Unknown names are
            // ignored without a warning, unlike is_action_pressed.
            switch (action) {
                case "move_left": input_moveLeft = pressed; break;
                case "move_right": input_moveRight = pressed; break;
                case "move_up": input_moveUp = pressed; break;
                case "move_down": input_moveDown = pressed; break;
                // Releasing jump never clears the flag. Only the physics step (each frame) or
                // resetToInitialPosition clears it, so one press lasts for one step.
                case "jump": if(pressed) input_jump = true; break; // Only set true on press, used momentarily
                default:
                    break;
            }
        }


        // is_on_floor() checks if the character is on the floor
         public boolean is_on_floor() {
            // This flag is updated during the physics step
            return isOnFloor;
        }
        // is_action_pressed() checks if a specific action is pressed
        public boolean is_action_pressed(String actionName) {
            // Returns the flag set previously by the script via bridge methods
            switch (actionName) {
                case "move_left": return input_moveLeft;
                case "move_right": return input_moveRight;
                case "move_up": return input_moveUp;
                case "move_down": return input_moveDown;
                case "jump": return input_jump; // Returns true only right after bridge call sets it
                default:
                    // Unknown names count as not pressed, so a typo in a script shows up only as
                    // this warning.
                    System.err.println("Warning: Unknown action name '" + actionName + "' requested by script in " + getName());
                    return false;
            }
        }

        // get_velocity() returns the character's current velocity
        public Vector2 get_velocity() {
            // Return a copy to prevent direct modification from scripts
            return new Vector2(velocity.x, velocity.y);
        }

        // set_velocity() sets the character's velocity
        public void set_velocity(double vx, double vy) {
             this.velocity.x = vx;
             this.velocity.y = vy;
        }
         public void set_velocity(Vector2 v) {
            if (v == null) return;
            this.velocity.x = v.x;
            this.velocity.y = v.y;
        }

    } // End CharacterBody2D class

    // --- Camera2D Class ---
    static class Camera2D extends GameObject {
        public double width, height;
        private double zoom = 1.0;

        public Camera2D(double x, double y, double width, double height) {
            super(x, y);
            this.width = width;
            this.height = height;
            this.name = "Camera2D";
            this.color = Color.ORANGE;
            this.hasBoxCollider = false;
        }

        @Override
        public void draw(Graphics2D g2d) {
            if (!isGameViewActive) {
                g2d.setColor(color);
                // Keeps the outline visible at any editor zoom. A zoomFactor of 0.5 gives a 4 px
                // stroke, and 4 gives 0.5, raised to the 1 px minimum.
                float strokeWidth = Math.max(1.0f, 2f / (float) zoomFactor);
                g2d.setStroke(new BasicStroke(strokeWidth));
                g2d.drawRect((int) x, (int) y, (int) width, (int) height);
                g2d.setStroke(new BasicStroke(1));
                // Diagonals use half the outline stroke width.
                g2d.setStroke(new BasicStroke(strokeWidth / 2f));
                g2d.drawLine((int) x, (int) y, (int) (x + width), (int) (y + height));
                g2d.drawLine((int) x, (int) (y + height), (int) (x + width), (int) y);
                g2d.setStroke(new BasicStroke(1));
            }
        }

        @Override
        public Rectangle2D getBounds() {
            return new Rectangle2D.Double(x, y, width, height);
        }
        public double getZoom() { return zoom; }
        public void setZoom(double zoom) {
            // Values outside 0.05 to 20 are clamped, not rejected.
            this.zoom = Math.max(0.05, Math.min(20.0, zoom));
        }

        public double get_zoom() { return getZoom(); }
        public void set_zoom(double newZoom) { setZoom(newZoom); }
    } // End Camera2D class

    public static class Vector2 {
        public double x;
        public double y;

        public Vector2(double x, double y) {
            this.x = x;
            this.y = y;
        }

        /**
         * ZERO is one shared instance with writable fields. Writing to it changes the value for
         * every user.
         */
        public static final Vector2 ZERO = new Vector2(0, 0);
        @Override
        public String toString() { return String.format("V(%.1f, %.1f)", x, y); }
    }

    static List<GameObject> gameObjects = new ArrayList<>();
    private static double zoomFactor = 1.0;
    private static boolean gameRunning = false; // Controls if physics/updates run
    static boolean isGameViewActive = false;
    private static void updateGame(double delta) {
        // Iterate over a copy for safe modification during iteration
        List<GameObject> currentFrameObjects = new ArrayList<>(gameObjects);
        // Objects added during this frame wait until the next one. Objects removed during it are
        // still processed this frame.
        for (GameObject obj : currentFrameObjects) {
            if (obj instanceof CharacterBody2D) {
                CharacterBody2D character = (CharacterBody2D) obj;

                // Execute Script Physics Process FIRST if it exists
                // Script sets input flags & potentially velocity
                boolean scriptHandledMovement = false;
                // With a script, the input flags never set velocity.x. Whatever the script leaves
                // there, or the value from the last frame, is what moves the body.
                if (character.hasScript()) {
                    executeScriptPhysicsProcess(character, delta);
                    // Script is now responsible for horizontal velocity
                    scriptHandledMovement = true;
                }

                // If no script, apply basic player input from the input flags.
                if (!scriptHandledMovement) {
                    // Pressing both directions cancels to 0. With no flags set, the body stops at
                    // once, since there is no acceleration or friction.
                    double targetVelX = 0;
                    if (character.input_moveRight) targetVelX += character.defaultMoveSpeed;
                    if (character.input_moveLeft) targetVelX -= character.defaultMoveSpeed;
                    character.velocity.x = targetVelX; // Apply horizontal velocity
                }

                // Apply jump impulse if requested this frame
                 if (character.input_jump && character.isOnFloor) {
                     character.velocity.y = character.jumpVelocityImpulse;
                     character.isOnFloor = false; // Leave floor immediately
                 }
                 // Cleared whether or not the jump was applied. A press while airborne is dropped,
                 // not kept for a later landing.
                 character.input_jump = false; // Consume the jump input

                // --- Standard Physics Step ---
                character.applyGravity(delta); // Apply gravity to get predicted velocity

                // Predict position for this frame based on current velocity
                Rectangle2D currentBounds = character.getBounds();
                // The prediction uses velocity after gravity and the jump impulse, so collisions
                // see this frame's real motion.
                double nextX = character.getX() + character.velocity.x * delta;
                double nextY = character.getY() + character.velocity.y * delta;
                Rectangle2D nextBounds = new Rectangle2D.Double(nextX, nextY, character.width, character.height);

                // Reset floor state before checking collision
                boolean wasOnFloor = character.isOnFloor;
                // Only a downward landing in checkCharacterCollisions sets this back to true. A
                // step without such a landing leaves the body airborne for the next frame's
                // gravity and jump checks.
                character.isOnFloor = false;

                // This call may move the character and zero velocity components. The
                // applyFinalVelocity call that follows uses the resolved velocity, so a snapped
                // axis is not moved again.
                checkCharacterCollisions(character, currentBounds, nextBounds, delta); // Updates velocity, position and isOnFloor

                 if (wasOnFloor && !character.isOnFloor) {
                     // Jump input is already consumed above
                 }


                // --- Apply Movement ---
                // Apply final velocity calculated after collisions
                 character.applyFinalVelocity(delta);


            } else if (obj.hasScript()) {
                // Execute script physics process for non-CharacterBody2D objects
                executeScriptPhysicsProcess(obj, delta);
            }
        }
    }

    // Custom collision detection for CharacterBody2D objects
    private static void checkCharacterCollisions(CharacterBody2D character, Rectangle2D currentBounds, Rectangle2D nextBounds, double delta) {
        List<GameObject> collisionCheckObjects = new ArrayList<>(gameObjects);
        for (GameObject other : collisionCheckObjects) {
            // UI and camera objects are skipped even if their collider flag is turned on.
            if (other == character || !other.hasBoxCollider() || other instanceof UIButton || other instanceof UILabel || other instanceof Camera2D) {
                continue; // Skip self, non-colliders, UI
            }

            Rectangle2D otherBounds = other.getBounds();

            // Only boxes that the predicted position overlaps are resolved. Each resolution
            // updates nextBounds before the next object is tested, so later objects see the
            // corrected prediction.
            if (nextBounds.intersects(otherBounds)) {
                // Determine collision type based on velocity direction and bounds crossing
                double currentVelX = character.velocity.x;
                double currentVelY = character.velocity.y;

                // --- Vertical Collision ---
                // Check if intersection occurs *after* moving vertically
                 if (currentVelY != 0) {
                    // Combines the current X with the next Y to isolate the vertical axis. A
                    // sideways overlap alone does not trigger a vertical snap.
                    Rectangle2D verticallyPredictedBounds = new Rectangle2D.Double(currentBounds.getX(), nextBounds.getY(), character.width, character.height);
                     if (verticallyPredictedBounds.intersects(otherBounds)) {
                         // The 0.01 tolerance lets a body resting exactly on a surface count as
                         // having been above it. The test uses the bounds from before this frame's
                         // move. So a body that already overlaps the other box from the side is
                         // not snapped to its top.
                         if (currentVelY > 0 && currentBounds.getMaxY() <= otherBounds.getMinY() + 0.01) { // Moving Down, was above
                            // Rectangle2D.intersects treats boxes that only share an edge as not
                            // intersecting. So after this snap, the same surface no longer
                            // registers as a hit on this frame's later checks.
                            character.setY(otherBounds.getMinY() - character.height); // Place on top
                            character.isOnFloor = true;
                             character.velocity.y = 0; // Stop downward movement relative to surface
                         } else if (currentVelY < 0 && currentBounds.getMinY() >= otherBounds.getMaxY() - 0.01) { // Moving Up, was below
                             character.setY(otherBounds.getMaxY()); // Place below
                             character.velocity.y = 0; // Hit head
                         }
                     }
                 }

                // --- Horizontal Collision ---
                 // Check if intersection occurs *after* moving horizontally
                 double intendedNextX = character.getX() + currentVelX * delta;
                 // Uses the Y as already resolved above, so vertical runs first on purpose. After
                 // landing, the floor only touches the bottom edge and is not reported as a wall.
                 Rectangle2D horizontallyPredictedBounds = new Rectangle2D.Double(intendedNextX, character.getY(), character.width, character.height);
                 if(horizontallyPredictedBounds.intersects(otherBounds)) {
                     // As with the vertical check, the character must have been fully left of the
                     // other box before this frame. This prevents a deep overlap from being pushed
                     // to the wrong side.
                     if (currentVelX > 0 && currentBounds.getMaxX() <= otherBounds.getMinX() + 0.01) { // Moving Right, was left
                         character.setX(otherBounds.getMinX() - character.width);
                         character.velocity.x = 0;
                     } else if (currentVelX < 0 && currentBounds.getMinX() >= otherBounds.getMaxX() - 0.01) { // Moving Left, was right
                         character.setX(otherBounds.getMaxX());
                         character.velocity.x = 0;
                     }
                 }

                 // Recalculate nextBounds from the resolved position and velocity
                 nextBounds.setRect(character.getX() + character.velocity.x * delta, character.getY() + character.velocity.y * delta, character.width, character.height);

            } // End if (nextBounds.intersects(otherBounds))
        } // End for loop through other objects
    }
}
