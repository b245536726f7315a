/*
 * Checks the CharacterBody2D's collisions by placing it, setting its velocity or input, advancing
 * updateGame by 0.016 per step, and then reading its position and velocity. The floor, ceiling and
 * wall it meets are objects of the demo scene.
 */
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import org.junit.jupiter.api.BeforeEach;
import org.junit.jupiter.api.Test;

/** The CharacterBody2D's collisions with box colliders, one game step at a time. */
class PhysicsTest {
    private Main.CharacterBody2D character;

    @BeforeEach
    void demo() throws Exception {
        Editor.demo();
        character = (Main.CharacterBody2D) Editor.object("CharacterBody2D");
    }

    /**
     * Calls updateGame n times, each with a 0.016 time step.
     */
    private void steps(int n) throws Exception {
        for (int i = 0; i < n; i++) Editor.call("updateGame", 0.016);
    }

    @Test
    void itLandsOnABoxColliderStaysThereAndFallsThroughAnythingElse() throws Exception {
        // Starting 2 units above y 240 and falling at 300, one step would carry it 4.8 units down,
        // past the box top. It must stop at 240 and stay on the floor for the following five
        // steps.
        character.setY(238);
        character.velocity.y = 300;
        steps(1);
        assertEquals(240, character.getY());
        for (int i = 0; i < 5; i++) {
            steps(1);
            assertEquals(240, character.getY());
            assertTrue(character.is_on_floor(), "step " + i);
        }

        // Once the collider is moved from Square to Camera2D, ten steps must take it below 240.
        Editor.object("Camera2D").setHasBoxCollider(true);
        Editor.object("Square").setHasBoxCollider(false);
        steps(10);
        assertTrue(character.getY() > 240, "y " + character.getY());
    }

    @Test
    void itBumpsItsHeadOnTheUndersideOfABox() throws Exception {
        character.setX(320);
        character.setY(222);
        // Moving up at 300 from 222, it must stop at 220 against the box's underside, and its
        // vertical velocity must be zeroed.
        character.velocity.y = -300;
        steps(1);
        assertEquals(220, character.getY());
        assertEquals(0, character.velocity.y);
    }

    @Test
    void aWallStopsItFromTheSide() throws Exception {
        character.setX(258);
        character.setY(160);
        character.setInputFlag("move_right", true);
        steps(1);
        assertEquals(260, character.getX());
        assertEquals(0, character.velocity.x);
        steps(3);
        assertEquals(260, character.getX());
    }
}
