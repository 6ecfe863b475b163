/**
 * Mutable fields for one particle: position, speed on each axis, gravity, life and fade.
 */
public final class Particle {
    int x;
    int y;
    int speedX;
    int speedY;
    int gravity;
    int life;
    int fade;
}
