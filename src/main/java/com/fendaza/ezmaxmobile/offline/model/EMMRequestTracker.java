package com.fendaza.ezmaxmobile.offline.model;

import java.util.concurrent.atomic.AtomicInteger;

import org.springframework.stereotype.Component;

/**
 * Counts the offline database builds queued in this process. One shared instance.
 */
@Component
public class EMMRequestTracker {

	private final AtomicInteger counter = new AtomicInteger();

	public void increment() {
		counter.incrementAndGet();
	}

	public void decrement() {
		counter.decrementAndGet();
	}

	public int getCounter() {
		return counter.get();
	}
}
