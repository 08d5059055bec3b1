/*
 * Runs the front-end menus as a per-frame state machine. loadMenus copies the static tables into
 * menuTables, and enterMenu starts a menu whose items slide in from the left. updateMenu advances
 * the animation and reads keys once per frame, and paintMenu draws whatever state updateMenu left.
 * screenState holds either a menu row index or a screen code of 200 and above; those screens close
 * back to currentMenu on the right softkey. Choosing an item slides the items out, then follows
 * its target: another menu (pushed onto menuHistory for back), a value returned to the caller, or
 * a screen. headerHeight is written by paintMenu and read by the screen layouts, so layouts use
 * the header height of the last painted frame.
 */
package com.obmebex;

import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

public final class MenuScreen2 {
	/**
	 * Working copy of the menu rows built by loadMenus. Every lookup in enterMenu, updateMenu and
	 * paintMenu reads this, not menuDefinitions, and it stays null until loadMenus runs.
	 */
	private static int[][] menuTables;

	/**
	 * Six-item replacement for row 0, used when loadMenus gets fullLoad false. It holds the same
	 * items as the main menu row except the one with text id 6 and target 202.
	 */
	private static int[][] startMenu = {
	{ 6, -1, 7,
			9, 32, 24, 15, 10, 14, 3, 8, 9,
			200, 4 }
	};

	/**
	 * Rows are indexed by menu number as marked. In row 00 the seven values after the title are
	 * item text ids and the last seven are targets, so item 1 (text 6) opens screen 202 and item 2
	 * (text 9) opens menu 3. Row 03 mixes both kinds: item 0 is handled in place by the sound
	 * toggle in updateMenu, and item 1 opens menu 5.
	 */
	private static int[][] menuDefinitions = {
	/* 00 */{ 7, -1, 7, // main menu
			6,
			9,
			32,
			24,
			15,
			10,
			14,
			202,
			3,
			8,
			9,
			200,
			4 },
	/* 01 */{ 2, -1, 13, 11, 100, 100 },
	/* 02 */new int[0],
	/* 03 */{ 2, -1, 19, 16, -1, 5 },
	/* 04 */{ 2, 14, 18, 17, 131, 0 },
	/* 05 */{ 5, -1, 0, 1, 2, 3, 4, -1, -1, -1, -1, -1 },
	/* 06 */{ 5, -1, 0, 1, 2, 3, 4, 121, 121, 121, 121, 121 },
	/* 07 */{ 2, -1, 19, 20, 122, 122 },
	/* 08 */{ 2, -1, 37, 31, 203, 203 },
	/* 09 */{ 2, -1, 135, 136, 204, 204 },
	/* 10 */{ 5, -1, 25,
			26,
			9,
			32,
			23,
			133,
			102,
			3,
			8,
			12 },
	/* 11 */{ 2, 14, 18, 17, 134, 10 },
	/* 12 */{ 2, 14, 18, 17, 136, 10 },
	/* 13 */{ 2, 14, 18, 17, 137, 0 },
	/* 14 */{ 3, -1, 134, 8, 139,
			1,
			101,
			205 }, };

	/*
	 * Row layout: [item count, title text id, item text ids..., target per
	 * item]. A target of -1 is handled in place, below 100 opens another menu,
	 * 100-199 is returned to the caller and 200 and above opens a screen.
	 */
	
	
	static Image headerImage = null;
	static Image bannerImage = null;
	/**
	 * Image for screen 202. It is chosen by gmgMode when that screen opens and dropped again by
	 * closeScreen.
	 */
	private static Image linkImage = null;
	/**
	 * Holds both page arrows side by side. paintMenu draws its left half as the previous-page
	 * arrow and its right half as the next-page arrow.
	 */
	private static Image arrowImage = null;
	
	/**
	 * Index of the highlighted item in currentMenu, kept within 0..itemCount-1 by the up and down
	 * keys.
	 */
	static int selectedIndex;
	/**
	 * Copy of selectedIndex taken when a screen of 200 or more opens. Screens 203 and 204 pick
	 * their text by whether it is 1.
	 */
	private static int lastSelection;
	/**
	 * Row of menuTables being shown; closeScreen returns to it.
	 */
	private static int currentMenu;
	
	/**
	 * True while items slide out after a choice or a back press. No keys are read until enterMenu
	 * resets it.
	 */
	private static boolean transitioning;
	/**
	 * Set once an item has slid a full screen width out; updateMenu then acts on nextState.
	 */
	private static boolean slideFinished;
	/**
	 * Set once an item has slid fully in; keys are read only after this.
	 */
	private static boolean menuReady;

	
	private static int itemCount;
	/**
	 * Target of the last choice: a menu index below 100, a caller value of 100-199, or a screen
	 * code of 200 and up. Back presses write popMenu's result here.
	 */
	private static int nextState;
	/**
	 * Equals currentMenu while a menu shows, or the screen code while a screen shows. Both
	 * updateMenu and paintMenu switch on it.
	 */
	private static int screenState;
	/**
	 * Y just below the header, written on each paintMenu call (0 when the header is hidden). The
	 * screen layouts in updateMenu and showSummary read it.
	 */
	private static int headerHeight;
	/**
	 * Added to an item's text id while drawing, so menu 3 item 0 shows the next text id when sound
	 * is off.
	 */
	private static int labelOffset;

	/**
	 * Horizontal offset of each item from itemMarginLeft. It is negative while the item is
	 * off-screen to the left and 0 when settled. The ten slots cover the largest row, which has
	 * seven items.
	 */
	private static int[] itemOffsets = new int[10];
	/**
	 * Stack of menus to return to on the right softkey; pushes stop at 15 entries.
	 */
	private static int[] menuHistory = new int[16];
	private static int historyCount = 0;
	/**
	 * slideStep and itemMarginLeft are set once, when the class initializes, from the screenWidth
	 * of that moment.
	 */
	private static int slideStep = GameScreen.screenWidth;
	private static int itemMarginLeft = GameScreen.screenWidth / 8;

	public static boolean loaded = false;

	/**
	 * Starts menu menuIndex. It clears the selection and animation flags, reads the item count
	 * from the row, and places each lower item further left so the items arrive one after another.
	 * Menu 0 also clears the back history and starts music if none is playing. Menu 10 gets only
	 * the left softkey; other menus get both.
	 */
	public static void enterMenu(int menuIndex) {
		selectedIndex = 0;
		lastSelection = 0;
		transitioning = false;
		slideFinished = false;
		menuReady = false;

		currentMenu = menuIndex;
		itemCount = menuTables[menuIndex][0];

		// With screenWidth 240 and itemMarginLeft 30, items 0, 1 and 2 start at offsets -270, -510
		// and -750, so item 0 comes into view first.
		for (int i = 0; i < itemCount; i++) {
			itemOffsets[i] = -(GameScreen.screenWidth + itemMarginLeft + i
					* slideStep);
		}

		// screenState becomes the menu index, which clears any screen code and lets updateMenu's
		// case 1 check apply to menu 1.
		screenState = menuIndex;
		if (menuIndex == 0) {
			historyCount = 0;
			GameScreen.paused = false;
			GameScreen.setSoftkeyIndices(0, -1);
			if (!SoundManager.isPlaying()) {
				SoundManager.play(0, -1);
			}
			GameScreen.menuMusicOn = true;
		} else if (menuIndex == 10) {
			GameScreen.setSoftkeyIndices(0, -1);
		} else {
			GameScreen.setSoftkeyIndices(0, 1);
		}
		// A select needs keyReceived, so clearing it here means only a key received after entering
		// can choose an item.
		GameScreen.clearKeyReceived();
	}

	/**
	 * Rebuilds menuTables as fresh copies of menuDefinitions, so in-place edits never reach the
	 * source rows. With fullLoad false, row 0 is then swapped for the six-item startMenu row.
	 * enterMenu reads menuTables, so it depends on this having run.
	 */
	public static void loadMenus(boolean fullLoad) {
		int menuCount = menuDefinitions.length;
		menuTables = new int[menuCount][];
		for (int i = 0; i < menuCount; i++) {
			int entryLen = menuDefinitions[i].length;
			menuTables[i] = new int[entryLen];
			System.arraycopy(menuDefinitions[i], 0, menuTables[i], 0, entryLen);
		}
		
		if (!fullLoad) {
			int startLen = startMenu[0].length;
			menuTables[0] = null;
			menuTables[0] = new int[startLen];
			System.arraycopy(startMenu[0], 0, menuTables[0], 0, startLen);
		}
	}

	/**
	 * Switches straight to a screen code by setting both screenState and nextState. It loads the
	 * header, banner and arrow images only when they are not already held. It does not run the
	 * per-screen setup that updateMenu performs after a slide-out.
	 */
	public static void setScreen(int nextScreen) {
		screenState = nextScreen;
		nextState = screenState;
		if (headerImage == null) {
			headerImage = DrawUtils.loadImage(13, 4);
		}
		if (bannerImage == null) {
			bannerImage = DrawUtils.loadImage(14, 4);
		}
		if (arrowImage == null) {
			arrowImage = DrawUtils.loadImage(16, 4);
		}
		GameScreen.clearKeyReceived();

	}

	/**
	 * Text built by showSummary for screen 204, released by closeScreen.
	 */
	private static char[] messageText;
	/**
	 * Set to false while screen 205 uses the full height, which makes paintMenu skip the header;
	 * closeScreen restores it.
	 */
	private static boolean showHeader = true;

	/**
	 * Runs one frame and returns -1 to stay in the menus, or a caller value of 100-199. Screens of
	 * 200 and up only check for close (205 also pages) and return. Otherwise the item offsets
	 * animate, a finished slide-out acts on nextState, and a settled menu reads one key. While
	 * menu 1 shows and the tutorial is not done, it returns 100 at once.
	 */
	public static int updateMenu() {
		// check state
		switch (screenState) {
		case 1:
			if (!SaveData.tutorialDone) {
				return 100;
			}
			break;
		case 204:
			closeScreen();
			return -1;
		case 205:
			if (sliderCount != 0 || SaveData.hitCount != 0) {
				// Keys -3 and -4 step the page within 0..lastPage. Setting pageImage to null
				// makes paintMenu load the new page image.
				if (GameScreen.prevKey == -3 && pageIndex > 0) {
					pageIndex--;
					pageImage = null;
				}
				if (GameScreen.prevKey == -4) {
					if (pageIndex < lastPage) {
						pageIndex++;
						pageImage = null;
					}
				}
			}
			closeScreen();
			return -1;
		// Clears both story flags on every frame this screen is up, before checking for close.
		case 203:
			GameState.storyActive = false;
			GameState.needsRedraw = false;
			closeScreen();
			return -1;

		// Screens 200, 201 and 202 only wait for the right softkey in closeScreen.
		case 200:
			closeScreen();
			return -1;
		case 202:
			closeScreen();
			return -1;
		case 201:
			closeScreen();
			return -1;
		}

		// Slide-in shrinks each negative offset to 8/20 of itself, and Java division truncating
		// toward zero ends it at 0: -270 goes to -108, -43, -17, -6, -2, 0. Slide-out starts every
		// offset at -1 and multiplies by 4: -1, -4, -16, -64, -256, which stops once it passes a
		// 240 screen width.
		for (int i = 0; i < itemCount; i++) {
			if (!transitioning) {
				if (itemOffsets[i] < 0) {
					itemOffsets[i] = (itemOffsets[i] << 3) / 20;
				} else {
					itemOffsets[i] = 0;
					// Ready as soon as any item reaches 0, which is item 0 since it starts
					// closest.
					menuReady = true;
				}
			} else {
				if (DrawUtils.abs(itemOffsets[i]) < GameScreen.screenWidth) {
					itemOffsets[i] = (itemOffsets[i] << 5) / 8;
				} else {
					slideFinished = true;
				}
			}
		}

		if (slideFinished) {
			if (nextState >= 100) {
				if (nextState < 200) {
					// back to caller
					if (currentMenu == 6) {
						// load language
						GameScreen.loadLanguage(GameScreen.langLinesArr[selectedIndex]);
					} else if (currentMenu == 7) {
						// Menu 7's first item turns sound on; any other item turns it off.
						if (selectedIndex == 0) {
							GameScreen.soundOn = true;
						}
						else {
							GameScreen.soundOn = false;
						}
						
					}
					// The header image is released when leaving to the caller; setScreen loads it
					// again when needed.
					headerImage = null;
					return nextState;
				} else {
					screenState = nextState;
					slideFinished = false;
					// Saved so screens 203 and 204 can still pick their text after the menu is
					// gone.
					lastSelection = selectedIndex;
					
					switch (screenState) {
					case 200:
						BitmapFont.clearLines();
						
						// The text panel is 80% of screen width and fills the height between
						// header and softkeys less 4 pixels. It is centred horizontally under the
						// header.
						int w = GameScreen.screenWidth * 80 / 100;
						int h = GameScreen.screenHeight - headerHeight
								- GameScreen.softkeyHeight - 4;
						// overall window
						GameScreen.textPanel.setSize(w, h);
						GameScreen.textPanel.setCenter((GameScreen.screenWidth - w) / 2,
								headerHeight);
						

						// The text is the app title and two line breaks, followed by label 22,
						// wrapped to the panel width.
						char[] titleText = GameScreen.fontMap.encode(GameScreen.getAppTitle() + "\n\n");
						titleText = DrawUtils.concat(titleText,
								GameScreen.getLabel(22).toCharArray());


						GameScreen.fontMap.wrapText(titleText, w);									
						GameScreen.textPanel.visible = true;					
					
						GameScreen.setSoftkeyIndices(-1, 1);
						break;

					case 202:
						GameScreen.menuMusicOn = false;
						SoundManager.stop();
						// gmgMode 1 loads the no-link image and offers only the right softkey. Any
						// other mode loads the link image with both softkeys, and paintMenu opens
						// httpUrl only when gmgMode is 2.
						if (GameScreen.gmgMode == 1) {
							linkImage = GameScreen.loadImage("/NoWapLink1.png");
							GameScreen.setSoftkeyIndices(-1, 1);
						} else {
							linkImage = GameScreen.loadImage("/WapLink1.png");
							GameScreen.setSoftkeyIndices(0, 1);
						}
						break;

					case 203:
						BitmapFont.regionIndex = 0;
						BitmapFont.lineIndex = 0;
						w = GameScreen.screenWidth * 80 / 100;
						h = GameScreen.screenHeight - headerHeight
								- GameScreen.softkeyHeight - 4;
						// size window
						GameScreen.textPanel.setSize(w, h);
						
						// center window
						GameScreen.textPanel.setCenter((GameScreen.screenWidth - w) / 2,
								headerHeight);
	
						GameScreen.textPanel.visible = true;
						BitmapFont.clearLines();
						int index = 0;
						// Label 33 when the second menu item (index 1) opened this screen, 34
						// otherwise.
						if (lastSelection == 1) {
							index = 33;
						} else {
							index = 34;
						}
						GameScreen.fontMap.wrapText(GameScreen
								.getLabel(index).toCharArray(), w);					

						GameScreen.setSoftkeyIndices(-1, 1);
						break;

					case 204:
						showSummary();
						break;
						
					case 205:
						// Six levels make one slider unit, and each unit gives 5 pages. With
						// maxLevel 13, sliderCount is 2 and lastPage is 9, so there are 10 pages.
						// Integer division means fewer than 6 levels gives 0, which paintMenu
						// shows as a single image.
						sliderCount = SaveData.maxLevel / 6;
						
						/********** layout ************/
						// maximum panel height and width
						int maxH = 157 + (GameScreen.textPanel.getBottomHeight() << 1) + GameScreen.screenHeight * 10 / 100;
						int maxW = 157 + GameScreen.textPanel.getBorderWidth() + GameScreen.screenWidth * 10 / 100;
					   
						w = GameScreen.screenWidth * 80 / 100;
						if (w > maxW) {
							w = maxW;
						}	

						// Example: screenHeight 320, headerHeight 40 and bottom height 8 give maxH
						// 157+16+32 = 205. h is 276, clamped to 205, and py = 40+(320-40-205)/2 =
						// 77. With screenHeight 220, maxH is 195 and an h of 176 is too small, so
						// the header is dropped, h becomes 216 and then 195, and py is 12.
						h = GameScreen.screenHeight - headerHeight - 4;
						if (h < maxH) {
							// takes over header
							h = GameScreen.screenHeight - 4;
							showHeader = false;
						}
						if (h > maxH) {
							h = maxH;
						}
						int py = 0;
						if (showHeader) {
							py = headerHeight + (GameScreen.screenHeight - headerHeight - h) / 2;
						} else {
							py = (GameScreen.screenHeight - h)/2; 
						}								
						
						// size window
						GameScreen.textPanel.setSize(w, h);
						
						// center window
						GameScreen.textPanel.setCenter((GameScreen.screenWidth - w) / 2,
																		py);
	
						GameScreen.textPanel.visible = true;
						
						BitmapFont.regionIndex = 0;
						BitmapFont.lineIndex = 0;
						BitmapFont.clearLines();	    
						
						sliderOrigin = 0;
						pageIndex = 0;
						// With sliderCount 0 this is -1, which no page reaches; paintMenu then
						// draws the single image and no arrows.
						lastPage = sliderCount * 5 - 1;
						sliderWidth = w;
						sliderHeight = h;
						sliderX = (GameScreen.screenWidth - w) / 2;
						sliderY = py;
						pageImage = null;
						// A nonzero hitCount opens all 25 pages whatever maxLevel is.
						if (SaveData.hitCount != 0) {
							lastPage = 24;
						}
						
						GameScreen.setSoftkeyIndices(-1, 1);
						break;
					}					
				}
			} else {
				// Targets below 100 open that menu directly; the history push already happened at
				// selection.
				enterMenu(nextState);
			}
		} else {
			if (menuReady) {
				if (!transitioning) {
					// MOVE CURSOR
					// check for hold left
					if (GameScreen.isSoftkeyLeftHeld()) {
						GameScreen.prevKey = -5;
					}
					switch (GameScreen.prevKey) {
					// up
					case -1:
						if (selectedIndex > 0) {
							selectedIndex--;
						}
						if (currentMenu == 10)
						{
							// In menu 10, while quickPlay is set or input is unlocked, item 1 is
							// skipped. Moving up onto it continues to 0, and moving down onto it
							// continues to 2 when that exists. paintMenu hides the same item.
							if (GameState.quickPlay || !GameScreen.inputLocked) {
								if (selectedIndex == 1 && selectedIndex > 0) {
									selectedIndex--;
								}
							}
						}
						break;
					// down
					case -2:
						if (selectedIndex < itemCount - 1) {
							selectedIndex++;
						}
						if (currentMenu == 10)
						{
							if (GameState.quickPlay || !GameScreen.inputLocked) {
								if (selectedIndex == 1 && selectedIndex < itemCount - 1) {
									selectedIndex++;
								}
							}
						}
						break;
					// selected
					case -5:
						// The target sits after the count, the title and itemCount text ids. For
						// row 00 item 1 that is index 7+2+1 = 10, value 202.
						if (GameScreen.keyReceived) {
							// next screen
							nextState = menuTables[currentMenu][itemCount + 2
									+ selectedIndex];
							if (nextState == -1) {
								// Handle submenu screen options
								if (currentMenu == 3) {
									switch (selectedIndex) {
									case 0:
										// Turning sound off also stops playback; turning it on
										// does not restart it.
										if (GameScreen.soundOn) {
											GameScreen.soundOn = false;
											SoundManager.stop();
										} else {
											GameScreen.soundOn = true;
										}
										break;
									}
								} else if (currentMenu == 5) {
									// Every item of menu 5 targets -1, so choosing a language
									// leaves this menu in place.
									GameScreen.loadLanguage(GameScreen.langLinesArr[selectedIndex]);
								}
							} else {
								// Every offset jumps to -1 so the slide-out multiplications move
								// away from zero.
								transitioning = true;
								for (int j = 0; j < itemCount; j++) {
									itemOffsets[j] = -1;
								}
								// Only moves into a menu other than 0 are recorded; caller values,
								// screens and the main menu are not.
								if (nextState < 100) {
									if (nextState != 0) {
										// At most 15 entries are kept. Further moves go
										// unrecorded, so back returns to the last stored menu.
										if (historyCount < 15) {
											menuHistory[historyCount] = currentMenu;
											historyCount++;
										}
									}
								}
								if (currentMenu == 5) {
									GameScreen.loadLanguage(GameScreen.langLinesArr[selectedIndex]);
								}
							}
						}
						break;
					}
				}
			}
		}

		// Back handling: menus 6 and 7 ignore the right softkey, and elsewhere it works only while
		// nextState is not 0. popMenu gives the last stored menu, or 0 when the history is empty,
		// and the slide-out then enters it.
		if (menuReady && !transitioning) {
			if (currentMenu == 7 || currentMenu == 6) {
				if (GameScreen.isSoftkeyRightHeld()) {
				}
			} else {
				if (nextState != 0) {
					if (GameScreen.isSoftkeyRightHeld()) {
						nextState = popMenu();
						transitioning = true;
						for (int j = 0; j < itemCount; j++) {
							itemOffsets[j] = -1;
						}
					}
				}

			}
		}
		return -1;
	}

	/**
	 * Draws one frame for screenState. Every state but 202 gets the background, and every state
	 * but 202 and 205 gets the bottom bar. The header is drawn unless screen 202 shows or
	 * showHeader is false. Then comes the screen's own content and, except on screen 205, the
	 * current menu's title and items. It records headerHeight for the layout code in updateMenu.
	 */
	public static void paintMenu(Graphics g) {
		// 1% of screen height, kept above the header and added below it.
		int margin = GameScreen.screenHeight / 100;
		int topMargin = DrawUtils.getImageHeight(headerImage) + margin;
		int currentY = 0;
			
		// Screen 202 gets only the plain fill colour and reserves the header space without drawing
		// the header.
		if (screenState == 202) {
			DrawUtils.fillBackground(g, 0, 0, GameScreen.screenWidth, GameScreen.screenHeight, BG_COLOR);
			currentY = topMargin;	
		} else {		        
			DrawUtils.setClip(g, 0, 0, GameScreen.screenWidth, GameScreen.screenHeight);
			DrawUtils.fillBackground(g, 0, 0, GameScreen.screenWidth, GameScreen.screenHeight, BG_COLOR);
			paintBackground(g);
			if (screenState != 205) {
				if (bottomBar == null) {
					bottomBar = GameAssets.getCharImage(0);
				}
				DrawUtils.drawImage(g, bottomBar, 112, GameScreen.screenHeight - bottomBar.getHeight());
			}
			// Only screen 205 clears showHeader, which lets its panel start at the top.
			if (!showHeader) {
				currentY = 0;
				
			} else {
				DrawUtils.drawImageTopCenter(g, headerImage, GameScreen.screenWidth, margin);
				currentY = topMargin;		
			}
		}

		headerHeight = currentY;
		int innerHeight = GameScreen.screenHeight - headerHeight - 30;
		int lineSpacing = GameScreen.fontMap.lineHeight * 120 / 100;
		// Items are centred in the space below the header less 30 pixels, with room for itemCount
		// + 1 rows. Example: screenHeight 320, headerHeight 40 and lineHeight 15 give lineSpacing
		// 18 and innerHeight 250. Seven items give startY = 40 + (250-144)/2 = 93, and item 0 is
		// drawn one row lower, at 111.
		int startY = headerHeight + (innerHeight - lineSpacing * (itemCount + 1)) / 2;
		boolean drawMenuItems = true;

		// STATE
		switch (screenState) {
		case 200:
			GameScreen.textPanel.paint(g, false, false);
			break;

		case 202:
			DrawUtils.drawImageCenter(g, linkImage, GameScreen.screenWidth, GameScreen.screenHeight);

			// The link opens from the paint pass while the left softkey is held, and only in
			// gmgMode 2.
			if (GameScreen.gmgMode == 2) {
				if (GameScreen.isSoftkeyLeftHeld()) {
					GameScreen.openLink(GameScreen.httpUrl);
				}
			}
			break;

		case 203:
			GameScreen.textPanel.paint(g, false, false);
			break;

		case 204:
			GameScreen.textPanel.paint(g, false, false);
			break;

		case 205:
			// A 0..3 pixel shift that cycles every four frames, nudging both arrows.
			int tick = GameScreen.frameCounter & 3;
			int arrowWidth = DrawUtils.getImageWidth(arrowImage) / 2;
			int arrowHeight = DrawUtils.getImageHeight(arrowImage);
			int panelX = GameScreen.textPanel.originX;
			int panelY = GameScreen.textPanel.originY;
			int panelW = GameScreen.textPanel.width;
			int panelH = GameScreen.textPanel.height;
			int bottomBarHeight = GameScreen.textPanel.getBottomHeight(); 
			GameScreen.textPanel.paint(g, false, false);
			
			// Without slider units or hits, the panel shows one fixed image, centred, with no
			// arrows or page count.
			if (sliderCount == 0 && SaveData.hitCount == 0) {
				if (pageImage == null) {
					pageImage = DrawUtils.loadImage(15, 4);
				}
				
				int imgW = DrawUtils.getImageWidth(pageImage);
				int imgH = DrawUtils.getImageHeight(pageImage);
				DrawUtils.drawImage(
						g,
						pageImage,
						sliderX + (sliderWidth - imgW) / 2,
						sliderY + (sliderHeight - imgH) / 2);
			} else {
				if (pageImage == null) {
					// Pages run from 0 to 24. A value outside that loads nothing, pageImage stays
					// null and no image is drawn.
					switch (pageIndex) {
					// Pages map in order to image ids 51-75. The second argument rises by one
					// every five pages, from 21 for pages 0-4 to 25 for pages 20-24.
					case 0: 					
						pageImage = DrawUtils.loadImage(51, 21);
						break;
					case 1: 					
						pageImage = DrawUtils.loadImage(52, 21);
						break;
					case 2: 					
						pageImage = DrawUtils.loadImage(53, 21);
						break;
					case 3: 					
						pageImage = DrawUtils.loadImage(54, 21);
						break;
					case 4: 					
						pageImage = DrawUtils.loadImage(55, 21);
						break;
					case 5: 					
						pageImage = DrawUtils.loadImage(56, 22);
						break;
					case 6: 					
						pageImage = DrawUtils.loadImage(57, 22);
						break;
					case 7: 					
						pageImage = DrawUtils.loadImage(58, 22);
						break;
					case 8: 					
						pageImage = DrawUtils.loadImage(59, 22);
						break;
					case 9: 					
						pageImage = DrawUtils.loadImage(60, 22);
						break;
					case 10: 					
						pageImage = DrawUtils.loadImage(61, 23);
						break;
					case 11: 					
						pageImage = DrawUtils.loadImage(62, 23);
						break;
					case 12: 					
						pageImage = DrawUtils.loadImage(63, 23);
						break;
					case 13: 					
						pageImage = DrawUtils.loadImage(64, 23);
						break;
					case 14: 					
						pageImage = DrawUtils.loadImage(65, 23);
						break;
					case 15: 					
						pageImage = DrawUtils.loadImage(66, 24);
						break;
					case 16: 					
						pageImage = DrawUtils.loadImage(67, 24);
						break;
					case 17: 					
						pageImage = DrawUtils.loadImage(68, 24);
						break;
					case 18: 					
						pageImage = DrawUtils.loadImage(69, 24);
						break;
					case 19: 					
						pageImage = DrawUtils.loadImage(70, 24);
						break;
					case 20: 					
						pageImage = DrawUtils.loadImage(71, 25);
						break;
					case 21: 					
						pageImage = DrawUtils.loadImage(72, 25);
						break;
					case 22: 					
						pageImage = DrawUtils.loadImage(73, 25);
						break;
					case 23: 					
						pageImage = DrawUtils.loadImage(74, 25);
						break;
					case 24: 					
						pageImage = DrawUtils.loadImage(75, 25);
						break;
					}
				}
				// The image is clipped inside the panel's side borders and top and bottom bars.
				// The clip then returns to full screen for the arrows and text.
				if (pageImage != null) {
					GameScreen.textPanel.getBottomHeight();
					int imgW = DrawUtils.getImageWidth(pageImage);
					int imgH = DrawUtils.getImageHeight(pageImage);
					// clip to the panel interior
					DrawUtils.setClip(
							g,
							GameScreen.textPanel.originX + GameScreen.textPanel.getBorderWidth() / 2,
							GameScreen.textPanel.originY + GameScreen.textPanel.getBottomHeight(),
							GameScreen.textPanel.width - GameScreen.textPanel.getBorderWidth(),
							GameScreen.textPanel.height - (GameScreen.textPanel.getBottomHeight() << 1));				
					DrawUtils.drawImage(
							g,
							pageImage,
							0 + 
							sliderX + (sliderWidth - imgW) / 2,
							sliderY + (sliderHeight - imgH) / 2);
					DrawUtils.setClip(g, 0, 0, GameScreen.screenWidth, GameScreen.screenHeight);
				}
				int midPanelY = panelY + panelH / 2;
				// As tick rises, the left arrow moves right and the right arrow moves left, both
				// anchored to the panel edges.
				int arrowLeftX = panelX + tick - GameScreen.textPanel.getBorderWidth()/2;			
				int arrowRightX = panelX + panelW - arrowHeight - tick;
				// The page count sits two bottom-bar heights above the panel's bottom edge.
				int indicatorY = panelY + panelH - (bottomBarHeight << 1) ; 
				// There is no previous arrow on the first page and no next arrow on the last; with
				// lastPage 24 the next arrow disappears on page 25.
				if (pageIndex != 0) {
					DrawUtils.drawImageRegion(
							//canvas
							g,
							arrowImage,
							//x
							arrowLeftX,
							//y
							midPanelY,
							//x offset
							0,
							//y offset
							0,
							//width
							arrowWidth,
							//height
							arrowHeight);
				}				
				if (pageIndex != lastPage) {
					DrawUtils.drawImageRegion(
							//canvas
							g,
							arrowImage,
							//x
							arrowRightX,
							//y
							midPanelY,
							//x offset
							arrowWidth,
							//y offset
							0,
							//width
							arrowWidth,
							//height
							arrowHeight);
				}			
				// The page indicator is 1-based. Page index 0 out of lastPage 9 is shown as
				// "1/10".
				GameScreen.fontMap.drawCharsCentered(g, 
						GameScreen.fontMap.encode("" + (pageIndex + 1) + "/" + (lastPage + 1)),
						panelX, //x
						indicatorY, //y
						panelW, //width
						true);
			}
			// Only screen 205 turns off the menu item drawing.
			drawMenuItems = false;
		}

		if (drawMenuItems) {
			boolean itemSkipped = false;
			// A title id of -1 means no title; otherwise the title is centred at headerHeight.
			if (menuTables[currentMenu][1] != -1) {
				GameScreen.fontMap.drawTextIdCentered(g, menuTables[currentMenu][1], 0, headerHeight, GameScreen.screenWidth, 1, false);	
			} 
			
			for (int j = 0; j < itemCount; j++) {
				// Menu 10 hides item 1 under the same condition that updateMenu skips it. Later
				// items are drawn one row higher (row j instead of j + 1), so no gap is left.
				if (currentMenu == 10)
				{
					if (GameState.quickPlay || !GameScreen.inputLocked) {
						if (j > 0) {
							itemSkipped = true;
							if (j == 1) {
								continue;
							}
						}
					}
				}
				labelOffset = 0;
				if (currentMenu == 3) {
					switch (j) {
					case 0:
						// Sound submenu
						if (!GameScreen.soundOn) {
							labelOffset = 1;
						}
						break;
					}
				}

				// The item's text id is read from index j + 2, after count and title. The
				// highlighted item is drawn with the selected flag.
				if (itemSkipped) {
					GameScreen.fontMap.drawTextId(g, menuTables[currentMenu][j + 2] + labelOffset, itemMarginLeft + itemOffsets[j], startY + lineSpacing * j, selectedIndex == j);
				} else {
					GameScreen.fontMap.drawTextId(g, menuTables[currentMenu][j + 2] + labelOffset, itemMarginLeft + itemOffsets[j], startY + lineSpacing * (j + 1), selectedIndex == j);
				}
			}
		}
	}
	
	/**
	 * Loaded on the first paint outside screen 202 and 205, then kept.
	 */
	private static Image bottomBar = null;
	

	/**
	 * Lays out screen 204 with the same panel as screen 200 and fills it with label 21 followed by
	 * three high scores separated by blank lines. It shows scores 3-5 when the second menu item
	 * opened the screen and scores 0-2 otherwise.
	 */
	private static void showSummary() {	
/**** Layout ****/	
		int w = GameScreen.screenWidth * 80 / 100;
		int h = GameScreen.screenHeight - headerHeight - GameScreen.softkeyHeight - 4;
		// overall window
		GameScreen.textPanel.setSize(w, h);
		GameScreen.textPanel.setCenter((GameScreen.screenWidth - w) / 2,
				headerHeight);

		GameScreen.textPanel.visible = true;
		
		BitmapFont.regionIndex = 0;
		BitmapFont.lineIndex = 0;
		BitmapFont.clearLines();
		
/**** Text ****/		

		messageText = GameScreen.getLabel(21).toCharArray();
		messageText = BitmapFont.concat(messageText,
				GameScreen.fontMap.encode("\n"));
		
		if (lastSelection != 1) {
			for (int i = 0; i < 3; i++) {
				messageText = BitmapFont.concat(messageText,
					GameScreen.fontMap.encode("\n" + SaveData.highScores[i] + "\n"));	
			}
		} else {
			for (int i = 3; i < 6; i++) {
				messageText = BitmapFont.concat(messageText,
					GameScreen.fontMap.encode("\n" + SaveData.highScores[i] + "\n"));
			}
		}
		
		GameScreen.fontMap.wrapText(messageText, w);
		
		GameScreen.setSoftkeyIndices(-1, 1);		
	}

	/**
	 * Leaves the current screen only while the right softkey is held. It frees that screen's text
	 * lines or images and restores the header and menu music where they were changed. It then
	 * re-enters currentMenu with a fresh slide-in.
	 */
	private static void closeScreen() {
		if (GameScreen.isSoftkeyRightHeld()) {
			// per screen reset
			switch (screenState) {
			case 200:
				BitmapFont.clearLines();
				break;
			case 202:
				linkImage = null;
				GameScreen.menuMusicOn = true;
				break;
			case 203:
				BitmapFont.clearLines();
				break;			
			case 204:
				BitmapFont.clearLines();
				messageText = null;
				break;			
			case 205:
				pageImage = null;
				showHeader = true;
				break;			
			}
			screenState = currentMenu;
			enterMenu(screenState);
		}
	}


	/**
	 * Pops the most recent menu from menuHistory; an empty history yields 0, the main menu row.
	 */
	public static int popMenu() {
		if (historyCount > 0) {
			int prevMenu = menuHistory[historyCount - 1];
			historyCount--;
			return prevMenu;
		}
		return 0;
	}

	/**
	 * Panel rectangle for screen 205, copied from the layout so paintMenu can centre each page
	 * image in it.
	 */
	private static int sliderOrigin;
	private static int sliderX;
	private static int sliderY;
	private static int sliderWidth;
	private static int sliderHeight;
	/**
	 * Current page, from 0 to lastPage.
	 */
	private static int pageIndex;
	private static int lastPage;
	/**
	 * maxLevel / 6, set when screen 205 opens.
	 */
	private static int sliderCount;

	/**
	 * Image of the current page; setting it to null makes paintMenu load the page at pageIndex.
	 */
	private static Image pageImage;
		
	// Background patterns for backgrounds not full width
	private static int[] tilePattern;
	static {
		// -1 and 1 = tile A
		// 0 = tile B
		// 2 = background image
		tilePattern = new int[] { 0, -1, 2, 1, 0, 0 };
	}
	
	private static Image tileA = null;
	private static Image tileB = null;
	private static Image backgroundImage = null;
	
	//Drawn fullscreen background image
	public static void paintBackground(Graphics canvas) {
		// An image at least as wide as the screen is drawn alone at the left edge. Narrower ones
		// are placed between tiles according to tilePattern.
		if (backgroundImage == null) {
			backgroundImage = DrawUtils.loadImage(17, 4);
		}
		int bgWidth = DrawUtils.getImageWidth(backgroundImage);
		if (bgWidth >= GameScreen.screenWidth) {
			DrawUtils.drawImage(canvas, backgroundImage, 0, 0);
			return;
		}
		
		if (tileA == null) {
			tileA = DrawUtils.loadImage(18, 4);
		}
		if (tileB == null) {
			tileB = DrawUtils.loadImage(19, 4);
		}
		int tileAW = DrawUtils.getImageWidth(tileA);
		int tileBW = DrawUtils.getImageWidth(tileB);

		// width of one pattern run
		int patternWidth = 0;
		
		// Example: tile B 10, tile A 20 and background 100 pixels wide give a run of
		// 10+20+100+20+10+10 = 170.
		for (int i=0;i<tilePattern.length;i++) { 
			switch (tilePattern[i]) {
				case 0:
					patternWidth += tileBW;
					break;
				case 1:
					patternWidth += tileAW;
					break;
				case -1:
					patternWidth += tileAW;
					break;
				case 2:
					patternWidth += bgWidth;
					break;
			}
		}
		
		// determine number of pattern iterations
		int fullIterations = GameScreen.screenWidth / patternWidth;
		// With a 240 screen and a 170 run, this is one full run plus 70 pixels, so two passes.
		int remainder = GameScreen.screenWidth % patternWidth;
		int maxIterations = fullIterations + (remainder > 0 ? 1 : 0);
			
		// draw background in segments
		int tileX = 0;
		boolean useRemainder = false;
		for (int j=0;j<maxIterations;j++) {
			// On the last partial pass each drawn piece subtracts its width from the remainder,
			// and the pass stops after the piece that uses it up, which may overhang the right
			// edge. In the example, the second pass starts at x 170 and draws B (70 to 60), A (60
			// to 40) and the background (40 to -60) before stopping.
			if ((j == (maxIterations - 1)) && (remainder > 0)) {
				// last iteration, keep track of remainder
				useRemainder = true;
			}
			
			for (int i=0;i<tilePattern.length;i++) { 
				switch (tilePattern[i]) {
					case 0:
						DrawUtils.drawImage(canvas, tileB, tileX, 0);
						tileX += tileBW;
						if (useRemainder && remainder > 0) { 						
							remainder -= tileBW;
						}
						break;
					case 1:
						DrawUtils.drawImage(canvas, tileA, tileX, 0);
						tileX += tileAW;
						if (useRemainder && remainder > 0) { 						
							remainder -= tileAW;
						}
						break;
					case -1:
						DrawUtils.drawImageAnchorRight(canvas, tileA, tileX, 0, 0x2);
						tileX += tileAW;
						if (useRemainder && remainder > 0) { 						
							remainder -= tileAW;
						}
						break;
					case 2:
						DrawUtils.drawImage(canvas, backgroundImage, tileX, 0);
						tileX += bgWidth;						
						if (useRemainder && remainder > 0) { 						
							remainder -= bgWidth;
						}
						break;
				}
				
				if (remainder <= 0 && useRemainder) {
					break;
				}
			}
		}
	}

	/**
	 * Fill colour painted under every menu frame.
	 */
	private static final int BG_COLOR = 0x2e0000;

}
