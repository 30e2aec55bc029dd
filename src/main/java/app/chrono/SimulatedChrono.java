/*
 * Produces fake readings without hardware. connect starts a one-thread scheduler, and each tick
 * reports a random value and schedules the next tick, so readings continue until disconnect shuts
 * the scheduler down. reset restarts the count that tick uses.
 */
package app.chrono;

import android.app.Activity;

import java.util.Random;
import java.util.concurrent.Executors;
import java.util.concurrent.ScheduledExecutorService;
import java.util.concurrent.TimeUnit;

public class SimulatedChrono extends ChronoDevice {
  public Random random = new Random();
  public ScheduledExecutorService scheduler;
  public int count = 1;

  public SimulatedChrono(int index) {
    super(index, ChronoType.ChronoSim, null);
  }

  @Override
  public void reset() {
    count = 1;
    notifyValue(0, 1);
  }

  @Override
  public boolean connect(Activity actx) {
    notifyStatus("OK", null);
    scheduler = Executors.newScheduledThreadPool(1);
    scheduleTick();
    return true;
  }

  @Override
  public void disconnect() {
    if (scheduler != null) {
      scheduler.shutdownNow();
    }
  }

  public void tick() {
    // Values range from 800 to 1299. count is used and then incremented, so the first tick reports
    // count 1.
    notifyValue(random.nextInt(500) + 800, count++);
    scheduleTick();
  }

  // Next simulated value arrives after 4 to 9 seconds.
  public final void scheduleTick() {
    // Requires connect to have created scheduler first.
    scheduler.schedule(new Runnable() {
      @Override
      public void run() {
        tick();
      }
    }, (random.nextInt(6) + 4) * 1000L, TimeUnit.MILLISECONDS);
  }

}
