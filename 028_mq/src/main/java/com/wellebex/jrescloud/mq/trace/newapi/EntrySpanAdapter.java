/*
 * Adapter for entry spans; rawClone clones the wrapped EntrySpan and wraps the copy in a new
 * adapter.
 */
package com.wellebex.jrescloud.mq.trace.newapi;

import com.wellebex.jrescloud.trace.context.EntrySpan;

public class EntrySpanAdapter extends AbstractSpanAdapter {
	public EntrySpanAdapter(EntrySpan span) {
		this.span=span;
	}
	
	public EntrySpanAdapter rawClone(){
		EntrySpan s=(EntrySpan)span;
		EntrySpan cs=s.rawClone();
		return new EntrySpanAdapter(cs);
	}
}
