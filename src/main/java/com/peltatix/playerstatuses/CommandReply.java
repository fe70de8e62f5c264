/*
 * A command's answer as lines of styled spans, free of any game text type. Each band turns the
 * styles into its chat colors and sends the lines as feedback, or as errors when the reply failed.
 */
package com.peltatix.playerstatuses;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

/**
 * The styled lines that a command prints.
 */
public final class CommandReply {

	/** How a span is shown. */
	public enum Style {
		TITLE, LABEL, VALUE, OK, WARN, ERROR, MUTED, PLAIN
	}

	/** A piece of text in one style. */
	public record Span(String text, Style style) {
	}

	/** One chat line. */
	public record Line(List<Span> spans) {
	}

	private final List<Line> lines = new ArrayList<>();
	private boolean failed;

	/** Adds a line of one span. */
	public CommandReply text(String text, Style style) {
		this.lines.add(new Line(List.of(new Span(text, style))));
		return this;
	}

	/** Adds a line of a label and its value. */
	public CommandReply line(String label, Style labelStyle, String value, Style valueStyle) {
		this.lines.add(new Line(List.of(new Span(label, labelStyle), new Span(value, valueStyle))));
		return this;
	}

	/** Marks the whole reply as a failure. */
	public CommandReply failed() {
		this.failed = true;
		return this;
	}

	public boolean success() {
		return !this.failed;
	}

	public List<Line> lines() {
		return Collections.unmodifiableList(this.lines);
	}
}
