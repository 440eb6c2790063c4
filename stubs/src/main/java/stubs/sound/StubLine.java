/*
 * Stand-in for a sound device: the members that every line of the stand-in mixer shares. It has
 * no controls and tells no listeners.
 */
package stubs.sound;

import javax.sound.sampled.Control;
import javax.sound.sampled.Line;
import javax.sound.sampled.LineListener;

abstract class StubLine implements Line {

	private final Line.Info info;
	protected boolean open;

	StubLine(Line.Info info) {
		this.info = info;
	}

	@Override
	public Line.Info getLineInfo() {
		return info;
	}

	@Override
	public void open() {
		open = true;
	}

	@Override
	public void close() {
		open = false;
	}

	@Override
	public boolean isOpen() {
		return open;
	}

	@Override
	public Control[] getControls() {
		return new Control[0];
	}

	@Override
	public boolean isControlSupported(Control.Type control) {
		return false;
	}

	@Override
	public Control getControl(Control.Type control) {
		throw new IllegalArgumentException("Unsupported control type: " + control);
	}

	@Override
	public void addLineListener(LineListener listener) {
	}

	@Override
	public void removeLineListener(LineListener listener) {
	}
}
