/*
 * Measures elapsed milliseconds that can be paused and resumed, against the system clock or, with
 * a parent, against the parent's elapsed value. Paused time is accumulated and subtracted. elapsed
 * changes only through start, pause or update, so a child sees its parent's last updated value.
 */
import java.util.Random;

public final class Stopwatch{
	public int elapsed;
	private long totalPaused, pauseTime, startTime;
	/**
	 * 0 means reset or never started, 1 running, 2 paused.
	 */
	private int state = 0;
	private Stopwatch parent;
	
	public static Random random = new Random();
	
	public Stopwatch(Stopwatch parent){
		this.parent = parent;
	}
	
	public static final long nowMillis(){
		return System.currentTimeMillis();
	}
	
	public final void start(){
		long now = currentTime();
		
		switch(state){
			case 0:
				startTime = now;
			break;
			case 2:
				// Resuming adds this pause's length, so paused at 500 and resumed at 800 adds 300
				// to the excluded time.
				totalPaused += (now - pauseTime);
			break;
		}
		state = 1;
		update();
	}
	
	public final void pause(){
		// Refreshing first captures the time up to the moment of pausing.
		update();
		pauseTime = currentTime();
		state = 2;
	}
	
	public final void reset(){
		elapsed = 0;
		pauseTime = 0;
		startTime = 0;
		totalPaused = 0;
		state = 0;
	}
	
	public final void update(){
		// Only a running watch recomputes, so a paused one keeps the value frozen at its pause.
		if(state == 1)
			elapsed = (int)(currentTime() - startTime - totalPaused);
	}
	
	// A nested stopwatch measures against its parent's elapsed time instead of the wall clock.
	private final long currentTime(){
		if(parent == null){
			return nowMillis();
		}
		return parent.elapsed;
	}
}
