/*
 * Timer task that, on each run, advances the native track position and then runs the excursion
 * logic.
 */
package ru.obrelix.myguide;

import java.util.TimerTask;

class onProcessNextTrackPosition extends TimerTask {

	@Override
	public void run() {
		renderJNI.processNextTrackPosition();
		renderJNI.processExcursionLogic();
	}

}
