import javax.microedition.lcdui.Graphics;

/**
 * The race: one bike on the track that Tracks loaded, with a small physics of its own, and its drawing.
 * World units are pixels, y upwards; one step is 50 ms.
 */
public class Race {

    static final int RIDING = 0;
    static final int CRASHED = 1;
    static final int FINISHED = 2;
    // Top speeds in pixels a step of 80, 120, 180 and 220 km/h
    private static final double[] TOP_SPEEDS = {4, 6, 9, 11};
    private static final double GRAVITY = 0.4;
    private static final double GAS = 0.3;
    private static final double BRAKE = 0.5;
    // Turn a step in the air when leaning, in radians
    private static final double TURN = 0.1;
    // Cosine of the tilt against the ground past which a landing is a crash: 45 degrees
    private static final double CRASH_COS = 0.7071;
    private Tracks tracks;
    int bike;
    private int state;
    private boolean stopped = true;
    // Controls held: 0 gas, 1 brake, 2 lean back, 3 lean forward
    private boolean[] held = new boolean[4];
    private boolean cameraAhead;
    double x;
    double y;
    // Speed along the ground, or the velocity in the air
    private double speed;
    private double vx;
    private double vy;
    boolean flying;
    // Direction of the bike from the rear wheel to the front
    private double dirX = 1;
    private double dirY;

    public Race(Tracks tracks) {
        this.tracks = tracks;
    }

    public void clear() {
        stopped = true;
        state = RIDING;
        speed = 0;
        flying = false;
    }

    /**
     * Puts the bike at the start of the loaded track, riding.
     */
    public void start(int bike) {
        this.bike = bike;
        clear();
        for (int k = 0; k < 4; k++)
            held[k] = false;
        x = tracks.track[0];
        y = ground(x);
        alignToGround();
        stopped = false;
    }

    public int getState() {
        return state;
    }

    public void setBrake(boolean brake) {
        held[1] = brake;
    }

    void hold(int control, boolean on) {
        held[control] = on;
    }

    public boolean isMoving() {
        return !stopped && state != RIDING && (flying || Math.abs(speed) > 0.01);
    }

    public void stop() {
        stopped = true;
    }

    public void setCameraAhead(boolean ahead) {
        cameraAhead = ahead;
    }

    public void setVolumeTrack(boolean volume) {
        Tracks.volumeTrack = volume;
    }

    /**
     * One step of the world.
     */
    public void step() {
        if (stopped || state == CRASHED)
            return;
        if (!flying) {
            int k = segment(x);
            double cx = slopeX(k);
            double cy = slopeY(k);
            double top = TOP_SPEEDS[bike];
            speed -= GRAVITY * cy;
            if (held[0] && state == RIDING)
                speed += GAS;
            if (held[1])
                speed = speed > 0 ? Math.max(0, speed - BRAKE) : Math.min(0, speed + BRAKE);
            speed = Math.max(-top, Math.min(top, speed));
            x += speed * cx;
            y += speed * cy;
            // The ground falls away faster than the bike falls: it flies
            if (ground(x) < y - GRAVITY) {
                flying = true;
                vx = speed * cx;
                vy = speed * cy;
            } else {
                y = ground(x);
                alignToGround();
            }
        } else {
            vy -= GRAVITY;
            x += vx;
            y += vy;
            double turn = held[2] ? TURN : held[3] ? -TURN : 0;
            double turned = dirX * Math.cos(turn) - dirY * Math.sin(turn);
            dirY = dirX * Math.sin(turn) + dirY * Math.cos(turn);
            dirX = turned;
            if (y <= ground(x)) {
                int k = segment(x);
                flying = false;
                y = ground(x);
                if (dirX * slopeX(k) + dirY * slopeY(k) < CRASH_COS) {
                    state = CRASHED;
                    speed = 0;
                } else {
                    speed = vx * slopeX(k) + vy * slopeY(k);
                    alignToGround();
                }
            }
        }
        if (state == RIDING && x >= tracks.track[tracks.track.length - 2])
            state = FINISHED;
    }

    private void alignToGround() {
        int k = segment(x);
        dirX = slopeX(k);
        dirY = slopeY(k);
    }

    /**
     * Index of the point that starts the segment under x; before the start and past the end the
     * first and last segments go on.
     */
    private int segment(double x) {
        int[] t = tracks.track;
        int k = 0;
        while (k < t.length / 2 - 2 && t[2 * k + 2] <= x)
            k++;
        return k;
    }

    private double slopeX(int k) {
        int[] t = tracks.track;
        return (t[2 * k + 2] - t[2 * k]) / length(k);
    }

    private double slopeY(int k) {
        int[] t = tracks.track;
        return (t[2 * k + 3] - t[2 * k + 1]) / length(k);
    }

    private double length(int k) {
        int[] t = tracks.track;
        double dx = t[2 * k + 2] - t[2 * k];
        double dy = t[2 * k + 3] - t[2 * k + 1];
        return Math.sqrt(dx * dx + dy * dy);
    }

    double ground(double x) {
        int[] t = tracks.track;
        int k = segment(x);
        return t[2 * k + 1] + (x - t[2 * k]) * (t[2 * k + 3] - t[2 * k + 1]) / (t[2 * k + 2] - t[2 * k]);
    }

    /**
     * Draws the track, the shadow, the bike and the biker (flags as GameMenu.getControlFlags: bit 2
     * filled biker, bit 1 filled bike) and the running time in hundredths of a second.
     */
    void paint(Graphics graphics, int flags, long time) {
        int width = graphics.getClipWidth();
        int height = graphics.getClipHeight();
        graphics.setColor(0xFFFFFF);
        graphics.fillRect(0, 0, width, height);
        double ahead = cameraAhead ? (flying ? vx : speed * dirX) * 6 : 0;
        int left = (int) (x + ahead) - width / 2;
        int base = (int) y + height / 2;
        int[] t = tracks.track;
        graphics.setColor(0x404040);
        for (int k = 0; k + 3 < t.length; k += 2) {
            graphics.drawLine(t[k] - left, base - t[k + 1], t[k + 2] - left, base - t[k + 3]);
            if (Tracks.volumeTrack) {
                graphics.drawLine(t[k] - left + 8, base - t[k + 1] - 8, t[k + 2] - left + 8, base - t[k + 3] - 8);
                graphics.drawLine(t[k] - left, base - t[k + 1], t[k] - left + 8, base - t[k + 1] - 8);
            }
        }
        int px = (int) x - left;
        if (Tracks.shadows) {
            graphics.setColor(0x999999);
            graphics.fillArc(px - 12, base - (int) ground(x) - 2, 24, 4, 0, 360);
        }
        graphics.setColor(0);
        // Body points: along the bike (dirX, dirY) and up from it (-dirY, dirX), screen y down
        int[] rear = point(px, base - (int) y, -8, 4);
        int[] front = point(px, base - (int) y, 8, 4);
        int[] seat = point(px, base - (int) y, -2, 10);
        int[] hip = point(px, base - (int) y, -2, 12);
        int[] head = point(px, base - (int) y, 1, 22);
        int[] hands = point(px, base - (int) y, 6, 14);
        if ((flags & 1) > 0) {
            graphics.fillArc(rear[0] - 4, rear[1] - 4, 8, 8, 0, 360);
            graphics.fillArc(front[0] - 4, front[1] - 4, 8, 8, 0, 360);
            graphics.fillTriangle(rear[0], rear[1], seat[0], seat[1], front[0], front[1]);
        } else {
            graphics.drawArc(rear[0] - 4, rear[1] - 4, 8, 8, 0, 360);
            graphics.drawArc(front[0] - 4, front[1] - 4, 8, 8, 0, 360);
            graphics.drawLine(rear[0], rear[1], seat[0], seat[1]);
            graphics.drawLine(seat[0], seat[1], front[0], front[1]);
        }
        if ((flags & 2) > 0) {
            graphics.fillTriangle(hip[0], hip[1], head[0], head[1], hands[0], hands[1]);
            graphics.fillArc(head[0] - 3, head[1] - 3, 6, 6, 0, 360);
        } else {
            graphics.drawLine(hip[0], hip[1], head[0], head[1]);
            graphics.drawLine(head[0], head[1], hands[0], hands[1]);
            graphics.drawArc(head[0] - 3, head[1] - 3, 6, 6, 0, 360);
        }
        graphics.drawString(TrackRecords.time(time), width / 2, 2, Graphics.TOP | Graphics.HCENTER);
    }

    private int[] point(int px, int py, int along, int up) {
        return new int[] {px + (int) (along * dirX - up * dirY), py - (int) (along * dirY + up * dirX)};
    }
}
