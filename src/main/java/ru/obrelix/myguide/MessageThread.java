/*
 * Polls renderJNI.processMessages() about every 50 ms on its own thread until setRunning(false)
 * ends the loop.
 */
package ru.obrelix.myguide;

public class MessageThread extends Thread {

	private volatile boolean m_isRunning = true;
	public void setRunning(boolean running) {
		m_isRunning = running; 
	}
	   
	public void run() {
		while(m_isRunning)
		{
			renderJNI.processMessages();

			try { sleep(50); } 
			catch (InterruptedException e) {}
		}
	}
}
