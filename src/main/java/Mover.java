/**
 * Moves a point by (dx, dy) on each step() call and, when stepCount reaches limit, acts by phase:
 * stop, reverse once then stop, or reverse and keep bouncing.
 */
public final class Mover
{
	public int x;
    public int y;
	public int width;
    public int dx;
    public int dy;
    public int limit;

	public static int PHASE_IDLE=1;
	public static int PHASE_REVERSE=2;
	public static int PHASE_LOOP=3;
	public int stepCount = 0;
    public int phase;
    public boolean finished;
    public final void step() {
        
        if (this.finished)
            return;
        if (this.stepCount == this.limit)
        {
            if (this.phase == PHASE_IDLE)
            {
                this.dx = 0;
                this.dy = 0;
                this.finished = true;
                return;
            }
            else
            {
                // Reverse flips direction and switches to idle without moving, so the point
                // retraces limit steps and then stops. With limit 3, the fourth call only flips
                // and the eighth finishes.
                if (this.phase == PHASE_REVERSE)
                {
                    this.dx = -this.dx;
                    this.dy = -this.dy;
                    this.stepCount = 0;
                    this.phase = PHASE_IDLE;
                    return;
                }
                else
                {
                    // Any other phase flips and still moves in this call, so the point bounces
                    // with no end.
                    this.dx = -this.dx;
                    this.dy = -this.dy;
                    this.stepCount = 0;
                }
            }
        }
        this.x += this.dx;
        this.y += this.dy;
        this.stepCount++;
    }
}
