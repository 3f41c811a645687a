import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.Display;
import javax.microedition.lcdui.Displayable;
import javax.microedition.lcdui.Graphics;

public final class Game extends Canvas implements Runnable {

	public static int currentScene = 0;

	static byte[][][] itemTable;

	static byte[] buffer;
	static int screenState;
	static boolean forceLeftOption;
	static boolean forceRightOption;
	static Actor[] heroes;
	static Unit[] actors;
	static Actor[] widgets;
	static byte saveHeader = 0;
	static Graphics graphics = null;
	private long frameStartMs;
	static byte[] keyStates;
	// per key: positive = frames held, negative = just released, 0 = idle
	static byte[] cacheB;
	
	static boolean paused = false;
	static boolean fadeOut = false;
	static long now;
	private boolean busy = false;
	static long frameCount = 0L;
	static long frameDelta = 0L;
	private static long lastStamp = 0L;
	static int lastReleasedKey;
	static boolean actionHeld;
	static boolean isArrowKey;
	
	private static void vibrate2(int duration) {
		if (saveHeader == 1) {
			try {
				Display.getDisplay(GLoftMMN.instance).vibrate(duration);
			}catch(Exception ex) {
				// vibration is optional
			}
		}
	}
	
	Game() {
		Startup.init();
		
		keyStates = new byte[15];
		cacheB = new byte[15];
		setPhase(0);
	}
	
	public final void hideNotify() {
		paused = true;
		// Releases are not delivered while hidden, so held keys would otherwise stay stuck.
		clearKeys();
		if (GLoftMMN.currentPlayer >= 0) {
			if (GLoftMMN.isPlaying(GLoftMMN.currentPlayer)) {
				GLoftMMN.pausePlayer(GLoftMMN.currentPlayer);
				fadeOut = true;
			}
		}
	}
	
	public final void showNotify() {
		if (fadeOut) {
			fadeOut = false;
			if (screenState != 20) {
				GLoftMMN.playOnce(GLoftMMN.pendingId);
			}else {
				GLoftMMN.currentPlayer = -1;
			}
		}
		
		forceLeftOption = true;
		paused = false;
		forceRightOption = true;
		// Resetting the timestamp keeps the hidden time out of the next frameDelta.
		lastStamp = System.currentTimeMillis();
	}
	
	static void stopLoop() {
		screenState = -1;
	}
	
	public final void run() {
		setCommandListener(null);
		setFullScreenMode(true);
		
		busy = true;
		while (screenState >= 0) {
			frameStartMs = System.currentTimeMillis();
			
			if(!paused) {
				repaint();
				serviceRepaints();
			}
			
			// cap the frame rate at roughly 15 fps
			long elapsed;
			// No wait when the clock jumped backwards or the frame took over a second.
			if((elapsed = System.currentTimeMillis() - frameStartMs) < 1000L && elapsed >= 0L) {
				while (System.currentTimeMillis() - frameStartMs < 66L) {
					Thread.yield();
				}
			}
		}

		GLoftMMN.instance.destroyApp(true);
	}

	public final void paint(Graphics g) {
		paintFrame(g);
	}

	private void paintFrame(Graphics g) {
		if (!busy) {
			return;
		}
		
		if(paused) {
			return;
		}
		
		now = System.currentTimeMillis();
		frameDelta = now - lastStamp;
		lastStamp = now;
		frameCount += 1L;
		
		try {
			graphics = g;
			drawFrame();
		}catch(Exception e) {
			e.printStackTrace();
		}

		// Keys are sampled after drawing, so each frame draws with the previous frame's input.
		updateKeys();
		GLoftMMN.processActions();
		forceLeftOption = false;
		forceRightOption = false;
	}
	

	/**
	 * Presses while the count is positive are ignored, so auto-repeat cannot restart the hold
	 * count. A negative count (released but not yet consumed) restarts at 1.
	 */
	protected final void keyPressed(int k) {
		currentScene = mapKeyCode(k);
		
		byte idx = keyToIndex(k);
		if (cacheB[idx] > 0) {
			return;
		}
		if (cacheB[idx] < 0) {
			cacheB[idx] = 0;
		}
		if (cacheB[idx] < 126) {
			cacheB[idx]++;
		}
		
	}

	
	protected final void keyReleased(int k) {
		byte idx = keyToIndex(k);
		if (cacheB[idx] > 0) {
			if (cacheB[idx] == 1) {
				lastReleasedKey = idx;
			}
			// Negating keeps the hold length and marks the release for one frame. lastReleasedKey
			// is set only when the key was pressed and released before updateKeys ran.
			cacheB[idx] *= -1;
		}

	}

	
	/**
	 * Unknown codes map to index 0. isArrowKey is set as a side effect of every call. Digit keys
	 * 2, 4, 6 and 8 share indices 1 to 4 with the direction codes.
	 */
	private static byte keyToIndex(int code) {
		byte out = 0;
		isArrowKey = false;
		switch(code) {
			case -6:
				out = 14;
				break;
			case -7:
				out = 13;
				break;
			case 53:
				out = 5;
				break;
			default:
				int av = Math.abs(code);
				if(av == 1) {
					out = 1;
					isArrowKey = true;
				}else if(av == 3) {
					out = 3;
					isArrowKey = true;
				}else if(av == 4) {
					out = 4;
					isArrowKey = true;
				}else if(av == 2) {
					out = 2;
					isArrowKey = true;
				}else if(av == 5) {
					out = 5;
					isArrowKey = true;
				}else if(av == 35) {
					out = 12;
				}else if(av == 42) {
					out = 11;
				}else if(av == 48) {
					out = 6;
				}else if(av == 49) {
					out = 7;
				}else if(av == 50) {
					out = 1;
				}else if(av == 51) {
					out = 8;
				}else if(av == 52) {
					out = 3;
				}else if(av == 54) {
					out = 4;
				}else if(av == 55) {
					out = 9;
				}else if(av == 56) {
					out = 2;
				}else if(av == 57) {
					out = 10;
				}
		}
		
		return out;
	}
	
	
	private static void updateKeys() {
		for (int i = 0; i < 15; i++) {
			keyStates[i] = cacheB[i];
			
			if (i == 5) {
				actionHeld = false;
				// True only on the frame the action key goes down or on a quick release.
				if (cacheB[i] == 1 || cacheB[i] == -1) {
					actionHeld = true;
				}
			}
			
			// Counts stop at 126, below the byte limit, so negating one stays in range. A release
			// is cleared after one frame.
			if (cacheB[i] != 0) {
				if (cacheB[i] < 0) {
					cacheB[i] = 0;
				} else if (cacheB[i] < 126) {
					cacheB[i]++;
					// soft keys only register for a single frame
					if (i >= 13) {
						cacheB[i] *= -1;
					}
				}
			} 
		}
	}
	
	
	private static void clearKeys() {
		for (int i = 0; i < 15; i++) {
			keyStates[i] = 0;
			cacheB[i] = 0;
		}
	}

	private static void drawCharacter(Graphics g, int x, int y) {
		widgets[17].bounds.paintSequenceAt(g, 86, 0, x, y, 0, 0, 0);
		Actor actor;
		// positions are kept in 8.8 fixed point
		(actor = heroes[0]).posX = x << 8;
		actor.posY = y << 8;
		actor.bounds.currentPalette = actors[0].state[15];
		actor.paint(g);
		actor.advance();
		if (actor.isAnimationDone()) {
			buffer[0]++;
			// buffer[0] is a cursor over entries 1..length-1. With length 4, it cycles 0, 1, 2 and
			// reads entries 1 to 3.
			buffer[0] %= buffer.length - 1;
			actor.setAnimation(buffer[buffer[0] + 1]);
		}
		
	}
	
}
