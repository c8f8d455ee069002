package fr.talrira.ui.animations;

public class ReversingRotationYAnimation extends RotationYAnimation {

	private int mSign;

	/**
	 * startReversed negates the angles of the first run only.
	 */
	public ReversingRotationYAnimation(float from, float to, float cx, float cy, boolean startReversed) {
		super(from, to, cx, cy);
		mSign = startReversed ? -1 : 1;
	}

	@Override
	protected float rotationY(float interpolatedTime) {
		return mSign * super.rotationY(interpolatedTime);
	}

	@Override
	public void reset() {
		// A start resets the animation, and its first frame resets it again while initialising.
		// Only the reset of a run that was initialised flips the sign, so every restart turns the
		// opposite way to the run before.
		if (isInitialized())
			mSign *= -1;
		super.reset();
	}
}
