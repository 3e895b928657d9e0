/*
 * Adapter for exit spans; rawClone wraps a clone of the underlying ExitSpan in a new adapter.
 */
package com.wellebex.jrescloud.mq.trace.newapi;

import com.wellebex.jrescloud.trace.context.ExitSpan;

public class ExitSpanAdapter extends AbstractSpanAdapter {
	public ExitSpanAdapter(ExitSpan span) {
		this.span=span;
	}
	
	public ExitSpanAdapter rawClone(){
		ExitSpan s=(ExitSpan)span;
		ExitSpan cs=s.rawClone();
		return new ExitSpanAdapter(cs);
	}
}
