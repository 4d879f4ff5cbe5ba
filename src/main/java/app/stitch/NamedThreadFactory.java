/*
 * Creates threads named prefix-N, numbered from 0 within each factory, and each thread applies the
 * factory's priority when it starts.
 */
package app.stitch;

import java.util.concurrent.ThreadFactory;
import java.util.concurrent.atomic.AtomicInteger;

public final class NamedThreadFactory implements ThreadFactory {

  private final AtomicInteger threadCounter = new AtomicInteger();
  private final String namePrefix;
  final int priority;

  public NamedThreadFactory(final String namePrefix, final int priority) {
    this.namePrefix = namePrefix;
    this.priority = priority;
  }

  @Override
  public final Thread newThread(Runnable runnable) {
    // getAndIncrement is atomic, so threads created concurrently still get distinct numbers, e.g.
    // io-0 then io-1.
    return new PriorityThread(this, runnable, namePrefix + '-' + threadCounter.getAndIncrement());
  }
}
