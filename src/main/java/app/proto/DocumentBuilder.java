/*
 * Builds a SpanSet message: the getters read through to the instance under construction, and
 * addSpan first calls ensureMutable, then builds the given SpanBuilder and appends the resulting
 * Span.
 */
package app.proto;

import java.util.Collections;
import java.util.List;

public final class DocumentBuilder extends MessageBuilderBase implements MessageAccess {
    public final long getStartMillis() {
        return ((SpanSet) this.instance).getStartMillis();
    }

    public final long getEndMillis() {
        return ((SpanSet) this.instance).getEndMillis();
    }

    public final String getName() {
        return ((SpanSet) this.instance).getName();
    }

    public final Span getSpan(int i) {
        return ((SpanSet) this.instance).getSpan(i);
    }

    public final List getSpansList() {
        // Wrapped so callers cannot change the span list through the returned view.
        return Collections.unmodifiableList(((SpanSet) this.instance).getSpansList());
    }

    public final void addSpan(SpanBuilder spanBuilder) {
        ensureMutable();
        SpanSet.addSpan((SpanSet) this.instance, (Span) spanBuilder.build());
    }

    public DocumentBuilder() {
        super(SpanSet.getDefaultInstance());
    }

    /**
     * The int argument is ignored; both constructors start from SpanSet's default instance.
     */
    public DocumentBuilder(int i) {
        super(SpanSet.getDefaultInstance());
    }
}
