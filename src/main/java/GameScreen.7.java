import javax.microedition.lcdui.CommandListener;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;
import javax.microedition.lcdui.game.GameCanvas;

public final class GameScreen extends GameCanvas implements Runnable, CommandListener {

    public AquaBlastLiteMidlet midlet;
    public static int logicalWidth;
    public static int screenWidth;
    public static int offsetX;
    public static int offsetY;
    public static int screenWidth2;
    public static int screenHeight;
    public static int scrollX;

    public byte menuScreen = 5;
    public byte selectedIndex = 0;
    public byte gameState;
    public byte subState;
    public byte animFrame2;
    public byte repeatKey = 0;
    public byte displayDigits = 5;
    public byte levelIndex;
    public byte ballCount;
    public byte currentBallType;
    public byte comboCount;
    public byte aimDelay;
    public byte ballCount2;
    public byte gameState2;
    public byte blinkStep;

    public int score = 0;
    public int ceilingY = 290;
    public int ballX;
    public int bubbleCount;
    public int aimX;
    public int aimAngle;
    public int stateTimer;

    public int spriteCount;
    public int animFrame;
    public int itemCount;
    public int unlockedLevels;
    public int ballTypeCount;

    public Image[] backgroundImages;
    public Image bubbleImage;
    public Image[] ballImages;
    public Image[] backgroundImages2;
    public Image[] ballImages2;
    public Image edgeBottomImage;
    public Image edgeTopImage;
    public Image bumperImage;
    public Image[] iconImages;
    public Image blastImage;
    public Image backgroundImage;
    public Image backgroundImage2;
    public Image arrowImage;
    public Image bubbleImage2;
    public Image ceilingImage;
    public Image ballShadowImage;
    public Image arrowImage3;
    public Image rightArrowImage;
    public Image captionImage;
    public Image bannerImage2;
    public boolean isPaused;
    public boolean extraOption;
    public boolean fallingActive;
    public boolean effectsActive;
    public boolean blinking;
    public boolean isBlinking;
    public Sprite[] sprites;
    public Point[] balls;
    public int[] ballColors;
    public int[] bubbleStateA;
    public int[] bubbleStateB;
    public Point[] dropPoints;

    private final void paintGame(Graphics graphics) {
        if (levelIndex <= 7) {
            // Anchor 20 is TOP|LEFT and 3 is HCENTER|VCENTER. Levels 8 and up use backgrounds
            // drawn 80 px further right.
            graphics.drawImage(backgroundImages[0], 0, 0, 20);
        } else if (levelIndex >= 8 && levelIndex <= 13) {
            graphics.drawImage(backgroundImages[1], 0 + 80, 0, 20);
        } else {
            graphics.drawImage(backgroundImages[2], 0 + 80, 0, 20);
        }

        // The helpers below narrow the clip to one sprite or digit and leave it that way. The clip
        // is therefore reset to the full view before each layer.
        graphics.setClip(scrollX + 0, 0, logicalWidth, screenWidth);

        graphics.drawImage(bubbleImage2, scrollX + 92, 2, 20);
        graphics.drawImage(arrowImage, scrollX + 450, 2, 20);

        paintScore(graphics);
        graphics.setClip(scrollX + 0, 0, logicalWidth, screenWidth);
        switch (levelIndex) {
            case 0:
            case 1:
            case 2:
            case 3:
            case 4:
            case 5:
            case 6:
            case 7:
                graphics.setClip(scrollX + 0, 0, logicalWidth, screenWidth);

                graphics.drawImage(bumperImage, scrollX + 189, 328, 20);
                graphics.drawImage(bumperImage, scrollX + 280, 333, 20);
                graphics.drawImage(bumperImage, scrollX + 362, 324, 20);
                graphics.drawImage(bumperImage, scrollX + 538, 330, 20);

                graphics.drawImage(edgeTopImage, scrollX - 12 + 80, screenWidth - 148, 20);
                graphics.drawImage(edgeBottomImage, scrollX - 9 + 80, screenWidth - 75, 20);

                graphics.drawImage(edgeTopImage, scrollX + 582 - 80, screenWidth - 148, 20);
                graphics.drawImage(edgeBottomImage, scrollX + 582 - 80, screenWidth - 75, 20);
                break;
            default:
                break;
        }

        paintSpritesInView(graphics);

        graphics.setClip(scrollX + 0, 0, logicalWidth, screenWidth);
        paintItems(graphics);

        graphics.setClip(scrollX + 0, 0, logicalWidth, screenWidth);
        paintFrontSprites(graphics);

        graphics.setClip(scrollX + 0, 0, logicalWidth, screenWidth);
        switch (gameState2) {
            case 0:
                // setColor takes a 0xRRGGBB value. This circle sits behind the 62 px frame placed
                // at levelRects columns 5 and 6.
                graphics.setColor(469560);
                graphics.fillArc(levelRects[levelIndex][5] + 6, levelRects[levelIndex][6] + 6, 50, 50, 0, 360);
                // Frames are 62 px wide. The animation plays frames 0 to 4 and then holds frame 4,
                // which the other states show directly.
                if (animFrame < 5) {

                    graphics.setClip(levelRects[levelIndex][5], levelRects[levelIndex][6], 62, 62);
                    graphics.drawImage(ballImages2[8], levelRects[levelIndex][5] - animFrame * 62, levelRects[levelIndex][6], 20);
                } else {
                    graphics.setClip(levelRects[levelIndex][5], levelRects[levelIndex][6], 62, 62);
                    graphics.drawImage(ballImages2[8], levelRects[levelIndex][5] - 62 * 4, levelRects[levelIndex][6], 20);
                }

                graphics.setClip(scrollX + 0, 0, logicalWidth, screenWidth);
                // Only balls with a positive vx are drawn. State 0 counts up to ballCount2, and
                // the later states count up to bubbleCount.
                for (int i = 0; i < ballCount2; ++i) {
                    if (balls[i].vx > 0) {
                        graphics.drawImage(ballImages[ballColors[i]], balls[i].x, balls[i].y, 3);
                    }
                }
                break;
            case 1:
            case 2:
            case 3:
            case 4:
            case 6:
            case 7:
            case 8:
            case 11:
            case 13:
            case 14:
                graphics.setColor(469560);
                graphics.fillArc(levelRects[levelIndex][5] + 6, levelRects[levelIndex][6] + 6, 50, 50, 0, 360);

                graphics.setClip(levelRects[levelIndex][5], levelRects[levelIndex][6], 62, 62);
                graphics.drawImage(ballImages2[8], levelRects[levelIndex][5] - 62 * 4, levelRects[levelIndex][6], 20);
                graphics.setClip(scrollX + 0, 0, logicalWidth, screenWidth);
                for (int i = 0; i < bubbleCount; ++i) {
                    if (balls[i].vx > 0) {
                        graphics.drawImage(ballImages[ballColors[i]], balls[i].x, balls[i].y, 3);
                    }
                }
                // The aim guide is an icon at ceilingY and a white line from just below it down to
                // 48 px above the bottom edge.
                if (extraOption) {
                    graphics.drawImage(iconImages[3], ballX + 14, ceilingY - 4, 20);
                    graphics.setColor(16777215);
                    graphics.setStrokeStyle(1);
                    graphics.drawLine(ballX + 21, ceilingY + 4, ballX + 21, screenWidth - 48);
                }
                break;
            case 5:
                graphics.setColor(469560);
                graphics.fillArc(levelRects[levelIndex][5] + 6, levelRects[levelIndex][6] + 6, 50, 50, 0, 360);

                graphics.setClip(levelRects[levelIndex][5], levelRects[levelIndex][6], 62, 62);
                graphics.drawImage(ballImages2[8], levelRects[levelIndex][5] - 62 * 4, levelRects[levelIndex][6], 20);
                graphics.setClip(scrollX + 0, 0, logicalWidth, screenWidth);
                if (gameState != 3) {
                    // Balls before stateTimer are left out, so raising stateTimer hides them one
                    // at a time. Nothing is drawn here in gameState 3.
                    for (int i = stateTimer; i < bubbleCount; ++i) {
                        graphics.drawImage(ballImages[ballColors[i]], balls[i].x, balls[i].y, 3);
                    }
                }
                break;
            case 9:
            case 10:
            case 12:
                graphics.setColor(469560);
                graphics.fillArc(levelRects[levelIndex][5] + 6, levelRects[levelIndex][6] + 6, 50, 50, 0, 360);

                graphics.setClip(levelRects[levelIndex][5], levelRects[levelIndex][6], 62, 62);
                graphics.drawImage(ballImages2[8], levelRects[levelIndex][5] - 62 * 4, levelRects[levelIndex][6], 20);
                graphics.setClip(scrollX + 0, 0, logicalWidth, screenWidth);
                // drawn back to front; -1 marks an empty slot
                for (int i = bubbleCount - 1; i >= 0; --i) {
                    if (ballColors[i] != -1 && balls[i].vx > 0) {
                        graphics.drawImage(ballImages[ballColors[i]], balls[i].x, balls[i].y, 3);
                    }
                }
                if (extraOption) {
                    graphics.drawImage(iconImages[3], ballX + 7, ceilingY - 4, 20);
                    graphics.setColor(16777215);
                    graphics.setStrokeStyle(1);
                    graphics.drawLine(ballX + 14, ceilingY + 4, ballX + 14, screenWidth - 48);
                }
                break;
            default:
                break;
        }

        graphics.setClip(scrollX + 0, 0, logicalWidth, screenWidth);

        // While isPaused, the ball is drawn at its moving position aimX, aimAngle, and colored
        // balls get a shadow 12 px lower. Otherwise it waits at the launcher beside ballX.
        if (isPaused) {
            switch (gameState2) {
                case 1:
                case 2:
                case 3:
                case 6:
                case 7:
                case 8:
                    graphics.drawImage(ballShadowImage, aimX + 1, aimAngle + 12, 3);
                    graphics.drawImage(ballImages[comboCount], aimX, aimAngle, 3);
                    break;
                case 11:
                    graphics.drawImage(iconImages[2], aimX, aimAngle, 3);
                    break;
                case 13:
                    graphics.drawImage(iconImages[0], aimX, aimAngle, 3);
                    break;
                case 4:
                    graphics.drawImage(iconImages[1], aimX, aimAngle - 4, 3);
            }
        } else {
            if (!isPaused) {
                switch (gameState2) {
                    case 1:
                    case 2:
                    case 3:
                        graphics.drawImage(ballImages[ballCount], ballX + 22, screenWidth - 54, 3);
                        break;
                    case 6:
                    case 7:
                    case 8:
                        graphics.drawImage(ballImages[comboCount], aimX, aimAngle, 3);
                        break;
                    case 11:
                        graphics.drawImage(iconImages[2], ballX + 22, screenWidth - 62, 3);
                        break;
                    case 13:
                        graphics.drawImage(iconImages[0], ballX + 22, screenWidth - 62, 3);
                        break;
                    case 4:
                        graphics.drawImage(iconImages[1], ballX + 22, screenWidth - 64, 3);
                }
            }
        }

        graphics.setClip(scrollX + 0, 0, logicalWidth, screenWidth);

        graphics.drawImage(arrowImage3, scrollX + 0, 0, 20);
        graphics.drawImage(rightArrowImage, scrollX + (logicalWidth - 80), 0, 20);

        if (!isPaused) {
            switch (gameState2) {
                case 1:
                case 2:
                case 3:
                    // Shows the next ball type, only while a colored ball is loaded.
                    graphics.drawImage(backgroundImages2[currentBallType], 599, 60, 3);
                    break;
            }
        }

        graphics.setClip(scrollX + 0, 0, logicalWidth, screenWidth);

        if (fallingActive) {
            paintSparkles(graphics);
        }
        if (blinking) {
            paintLifeIcons(graphics);
        }

        graphics.setClip(scrollX + 0, 0, logicalWidth, screenWidth);
    }

    private final void paintBackground(Graphics graphics) {
        graphics.drawImage(backgroundImages[0], 0, 0, 20);
    }

    private final void paintSprites(Graphics graphics) {
        try {
            int i;
            // Indices 22 to 24 are skipped, and types 2 and 3 are skipped in the first range.
            for (i = 0; i <= 21; ++i) {
                if (sprites[i].type != 2 && sprites[i].type != 3) {
                    graphics.setClip(scrollX + sprites[i].x, sprites[i].y, sprites[i].width, sprites[i].height);

                    // Each sheet is a horizontal strip of frames as wide as the sprite. The clip
                    // shows one frame, picked by the curvePatterns entry for the sprite's type and
                    // frame.
                    graphics.drawImage(ballImages2[sprites[i].type], scrollX + sprites[i].x - sprites[i].width * curvePatterns[sprites[i].type][sprites[i].frame], sprites[i].y, 20);
                }
            }

            for (i = 25; i < spriteCount; ++i) {
                graphics.setClip(scrollX + sprites[i].x, sprites[i].y, sprites[i].width, sprites[i].height);
                graphics.drawImage(ballImages2[sprites[i].type], scrollX + sprites[i].x - sprites[i].width * curvePatterns[sprites[i].type][sprites[i].frame], sprites[i].y, 20);
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    private final void paintTopSprites(Graphics graphics) {
        for (int i = 0; i < 30; ++i) {
            graphics.setClip(scrollX + sprites[i].x, sprites[i].y, sprites[i].width, sprites[i].height);
            graphics.drawImage(ballImages2[sprites[i].type], scrollX + sprites[i].x - sprites[i].width * curvePatterns[sprites[i].type][sprites[i].frame], sprites[i].y, 20);
        }
    }

    private final void paintSpritesInView(Graphics graphics) {
        for (int i = 0; i < spriteCount; ++i) {
            // These types are drawn here, behind the items. The excluded ones are drawn by
            // paintFrontSprites after the items, so both methods must list the same types.
            if (sprites[i].type <= 17
                    && sprites[i].type != 0
                    && sprites[i].type != 1
                    && sprites[i].type != 7
                    && sprites[i].type != 10
                    && sprites[i].type != 11
                    && sprites[i].type != 16
                    && sprites[i].type != 17) {
                if (sprites[i].x >= scrollX - 40 && sprites[i].x <= scrollX + logicalWidth) {
                    graphics.setClip(sprites[i].x, sprites[i].y, sprites[i].width, sprites[i].height);

                    graphics.drawImage(ballImages2[sprites[i].type], sprites[i].x - sprites[i].width * curvePatterns[sprites[i].type][sprites[i].frame], sprites[i].y, 20);
                }
            }
        }

    }

    private final void paintFrontSprites(Graphics graphics) {
        for (int i = 0; i < spriteCount; ++i) {
            if (sprites[i].type <= 17) {
                if (sprites[i].type == 0 | sprites[i].type == 1 | sprites[i].type == 7 | sprites[i].type == 10 | sprites[i].type == 11 | sprites[i].type == 16 | sprites[i].type == 17) {
                    if (sprites[i].x >= scrollX - 30 && sprites[i].x <= scrollX + logicalWidth) {

                        graphics.setClip(sprites[i].x, sprites[i].y, sprites[i].width, sprites[i].height);
                        graphics.drawImage(ballImages2[sprites[i].type], sprites[i].x - sprites[i].width * curvePatterns[sprites[i].type][sprites[i].frame], sprites[i].y, 20);
                    }
                }
            } else if (!effectsActive && sprites[i].type == 18) {

                // Types 18 and 19 ignore their own x and follow ballX. effectsActive decides which
                // of the two is drawn.
                graphics.setClip(ballX - 4, sprites[i].y, sprites[i].width, sprites[i].height);

                graphics.drawImage(ballImages2[18], ballX - 4 - sprites[i].width * curvePatterns[18][sprites[i].frame], sprites[i].y, 20);
            } else if (effectsActive && sprites[i].type == 19) {

                graphics.setClip(ballX, sprites[i].y, sprites[i].width, sprites[i].height);

                graphics.drawImage(ballImages2[19], ballX - sprites[i].width * curvePatterns[19][sprites[i].frame], sprites[i].y, 20);
            }
        }

    }

    private final void paintItems(Graphics graphics) {
        for (int i = 0; i < itemCount; ++i) {
            // Items with an x outside the visible range are skipped.
            if (bubbleStateA[i] >= scrollX && bubbleStateA[i] <= scrollX + logicalWidth) {
                graphics.drawImage(bubbleImage, bubbleStateA[i], bubbleStateB[i], 3);
            }
        }

    }

    // Draws the score digit by digit from a strip of 15 px wide digit frames.
    private final void paintScore(Graphics graphics) {

        graphics.setClip(scrollX + 0, 0, logicalWidth, screenWidth);

        int remaining = score;

        // The loop below would draw nothing for zero, so frame 0 is drawn here on its own.
        if (score == 0) {

            graphics.setClip(scrollX + 214, 3, 15, 18);

            graphics.drawImage(backgroundImage2, scrollX + 214, 3, 20);
        } else {
            for (int position = 0; position < 10; ++position) {
                int digit = remaining % 10;
                // Drawing stops once the digits run out, so leading zeros are never drawn. Ten
                // positions are enough for any positive int.
                if (remaining != 0) {
                    remaining /= 10;

                    graphics.setClip(scrollX + 214 - position * 15, 3, 15, 18);

                    // The strip is shifted so that frame `digit` lands in the 15 px window at
                    // column `position`. For 307, position 0 draws frame 7 with the image at 214 -
                    // 105. Position 1 draws frame 0 at 199. Position 2 draws frame 3 with the
                    // image at 184 - 45.
                    graphics.drawImage(backgroundImage2, scrollX + 214 - (position + digit) * 15, 3, 20);
                }
            }
        }

        // One frame of the same digit strip shows displayDigits at the right of the top bar.
        graphics.setClip(scrollX + 534, 3, 15, 18);
        graphics.drawImage(backgroundImage2, scrollX + 534 - displayDigits * 15, 3, 20);
    }

    private final void paintSparkles(Graphics graphics) {
        int length = dropPoints.length;
        for (int i = 0; i < length; ++i) {
            graphics.setClip(dropPoints[i].x - 38, dropPoints[i].y - 32, 64, 64);
            // Each drop point shows frame aimDelay of a strip of 64 px frames, offset so the frame
            // sits around the point.
            graphics.drawImage(blastImage, dropPoints[i].x - 38 - aimDelay * 64, dropPoints[i].y - 32, 20);
        }
    }

    private final void paintLifeIcons(Graphics graphics) {
        graphics.setClip(scrollX + 0, 0, logicalWidth, screenWidth);

        graphics.setClip(ballX + 6, screenWidth - 62, 56, 46);
        // Four copies of frame blinkStep, from a strip of 56 px frames, are placed around the
        // launcher.
        graphics.drawImage(ceilingImage, ballX + 6 - 56 * blinkStep, screenWidth - 62, 20);

        graphics.setClip(ballX - 16, screenWidth - 62, 56, 46);
        graphics.drawImage(ceilingImage, ballX - 16 - 56 * blinkStep, screenWidth - 62, 20);

        graphics.setClip(ballX, screenWidth - 82, 56, 46);
        graphics.drawImage(ceilingImage, ballX - 56 * blinkStep, screenWidth - 82, 20);

        graphics.setClip(ballX, screenWidth - 42, 56, 46);
        graphics.drawImage(ceilingImage, ballX - 56 * blinkStep, screenWidth - 42, 20);
    }

    private final void updateCamera() {
        // Keeps the shooter centered while clamping the view to the level. With a 640 wide view
        // and a 1000 wide level, ballX 700 is past 680, so scrollX stops at 360.
        if (ballX < logicalWidth >> 1) {
            scrollX = 0;
        } else if (ballX > levelRects[levelIndex][2] - (logicalWidth >> 1)) {
            scrollX = levelRects[levelIndex][2] - logicalWidth;
        } else {
            scrollX = ballX - (logicalWidth >> 1);
        }
    }

    private final void updateShooter() {
        if (repeatKey == 1) {
            // The bound is checked before the 28 px step, so ballX can end up to 27 px beyond it
            // on either side.
            if (ballX > 88) {
                ballX -= 28;
            }
        } else if (repeatKey == 2) {
            if (ballX < levelRects[levelIndex][2] - 134) {
                ballX += 28;
            }
        }
    }

    public final void pointerDragged(int x, int y) {
        switch (gameState) {
            case 1:
            case 2:
            case 3:
            case 4:
            case 5:
            case 7:
            case 8:
            case 9:
            case 10:
            case 11:
            case 12:
            case 13:
            default:
                break;
            case 6:
                if (subState == 3) {
                    if (y > 77 && y < 297) {
                        if (x > 515) {
                            // ballTypeCount holds the y of the press, set in pointerPressed. It
                            // does not move while dragging, so every drag event sends another key
                            // for as long as the finger stays above or below that point. Right of
                            // x 515, moving up sends KEY_NUM2 and moving down sends KEY_NUM8. On
                            // the left side the mapping is reversed.
                            if (ballTypeCount > y) {
                                keyPressed(50);
                            } else {
                                keyPressed(56);
                            }
                        } else if (ballTypeCount > y) {
                            keyPressed(56);
                        } else {
                            keyPressed(50);
                        }
                    }
                }
        }
    }

    public final void pointerPressed(int x, int y) {
        switch (this.gameState) {
            case 0:
                // Two 100 px side columns, each split into three 120 px bands, plus the middle
                // area, are mapped to keys. The bounds are strict, so a tap exactly on a border
                // does nothing.
                if (x > 0 && x < 100 && y > 0 && y < 120) {
                    this.keyPressed(7);
                } else if (x > 540 && x < 640 && y > 0 && y < 120) {
                    this.keyPressed(50);
                } else if (x > 0 && x < 100 && y > 120 && y < 240) {
                    this.keyPressed(53);
                } else if (x > 540 && x < 640 && y > 120 && y < 240) {
                    this.keyPressed(53);
                } else if (x > 0 && x < 100 && y > 240 && y < 360) {
                    this.keyPressed(52);
                } else if (x > 540 && x < 640 && y > 240 && y < 360) {
                    this.keyPressed(54);
                } else if (x > 100 && x < 540 && y > 0 && y < 360) {
                    this.keyPressed(53);
                }
                break;
            case 1:
            case 5:
            case 8:
            case 10:
            case 11:
            case 12:
            case 13:
            case 14:
            default:
                break;
            case 2:
                byte tappedLevel;
                // Each hit box is a 54 px square that starts 15 px up and left of the level's
                // point. A tap anywhere else keeps the current selection.
                if (x >= this.levelRects[0][7] - 15 && y > this.levelRects[0][8] - 15 && x <= this.levelRects[0][7] - 15 + 54 && y <= this.levelRects[0][8] - 15 + 54) {
                    tappedLevel = 0;
                } else if (x >= this.levelRects[1][7] - 15 && y > this.levelRects[1][8] - 15 && x <= this.levelRects[1][7] - 15 + 54 && y <= this.levelRects[1][8] - 15 + 54) {
                    tappedLevel = 1;
                } else if (x >= this.levelRects[2][7] - 15 && y > this.levelRects[2][8] - 15 && x <= this.levelRects[2][7] - 15 + 54 && y <= this.levelRects[2][8] - 15 + 54) {
                    tappedLevel = 2;
                } else {
                    tappedLevel = this.selectedIndex;
                }

                // A level is taken only if it is unlocked. isBlinking marks a valid press, and
                // pointerReleased confirms only when it is set. A value of -1 is never taken.
                if (tappedLevel != -1 && this.unlockedLevels >= tappedLevel) {
                    this.selectedIndex = tappedLevel;
                    this.isBlinking = true;
                }
                break;
            case 3:
                if (x >= 188 && y >= 185 && x <= 278 && y <= 235) {
                    this.animFrame2 = 0;
                } else if (x >= 370 && y >= 185 && x <= 456 && y <= 235) {
                    this.animFrame2 = 1;
                }
                break;
            case 4:
                if (x >= 215 && x <= 428 && y >= 118 && y <= 238) {
                    // Rows are 70 px tall: y 118 to 187 gives row 0, and 188 to 238 gives row 1.
                    this.animFrame2 = (byte) ((y - 118) / 70);
                }
                break;
            case 6:
                // The corner button is tested in scrolled coordinates, so it moves with scrollX.
                if (x > this.scrollX + (logicalWidth - 90) && x < this.scrollX + logicalWidth && y > screenWidth - 50 && y < screenWidth) {
                    this.keyPressed(7);
                } else if (this.subState == 3) {
                    // Keeps the starting y of the press so that pointerDragged can compare later
                    // positions against it.
                    this.ballTypeCount = y;
                }

                if (this.subState == 0) {
                    // menuScreen 5 uses a five-button layout, and any other value uses six. These
                    // rectangles must match the ones in pointerReleased, which confirms the
                    // choice.
                    if (this.menuScreen == 5) {
                        if (x >= 216 && y >= 68 && x <= 441 && y <= 129) {
                            this.selectedIndex = 0;
                        } else if (x >= 60 && y >= 158 && x <= 285 && y <= 219) {
                            this.selectedIndex = 1;
                        } else if (x >= 365 && y >= 158 && x <= 590 && y <= 219) {
                            this.selectedIndex = 2;
                        } else if (x >= 90 && y >= 248 && x <= 315 && y <= 309) {
                            this.selectedIndex = 3;
                        } else if (x >= 335 && y >= 248 && x <= 560 && y <= 309) {
                            this.selectedIndex = 4;
                        }
                    } else {
                        if (x >= 31 && y >= 68 && x <= 256 && y <= 129) {
                            this.selectedIndex = 0;
                            break;
                        }

                        if (x >= 369 && y >= 68 && x <= 621 && y <= 129) {
                            this.selectedIndex = 1;
                            break;
                        }

                        if (x >= 60 && y >= 158 && x <= 285 && y <= 219) {
                            this.selectedIndex = 2;
                            break;
                        }

                        if (x >= 365 && y >= 158 && x <= 590 && y <= 219) {
                            this.selectedIndex = 3;
                            break;
                        }

                        if (x >= 90 && y >= 248 && x <= 315 && y <= 309) {
                            this.selectedIndex = 4;
                            break;
                        }

                        if (x >= 335 && y >= 248 && x <= 560 && y <= 309) {
                            this.selectedIndex = 5;
                        }
                    }
                } else if (this.subState == 1) {
                    if (x >= 380 && x <= 466 && y >= 120 && y <= 290) {
                        // Rows are 60 px tall: y 120 to 179 gives 0, 180 to 239 gives 1, and 240
                        // to 290 gives 2.
                        this.animFrame2 = (byte) ((y - 120) / 60);
                    }
                }
                break;
            case 7:
                break;
            case 9:
                if (x > this.scrollX + (logicalWidth - 90) && x < this.scrollX + logicalWidth && y > screenWidth - 50 && y < screenWidth) {
                    this.keyPressed(7);
                }
                break;
        }
    }

    public final void pointerReleased(int x, int y) {
        switch (this.gameState) {
            case 0:
                this.repeatKey = 0;
                break;
            case 2:
                if (this.unlockedLevels >= this.selectedIndex && this.isBlinking) {
                    this.keyPressed(53);
                }
                break;
            case 3:
                if (x >= 188 && y >= 185 && x <= 278 && y <= 235) {
                    this.keyPressed(53);
                } else if (x >= 370 && y >= 185 && x <= 456 && y <= 235) {
                    this.keyPressed(53);
                }
                break;
            case 4:
                if (x >= 215 && x <= 428 && y >= 118 && y <= 238) {
                    this.keyPressed(53);
                }
                break;
            case 1:
            case 5:
            default:
                break;
            case 6:
                // A press selects and a release confirms. These are the same rectangles as in
                // pointerPressed, and KEY_NUM5 is sent only when the finger lifts inside a button.
                if (this.subState == 0) {
                    if (this.menuScreen == 5) {
                        if (x >= 216 && y >= 68 && x <= 441 && y <= 129) {
                            this.keyPressed(53);
                        } else if (x >= 60 && y >= 158 && x <= 285 && y <= 219) {
                            this.keyPressed(53);
                        } else if (x >= 365 && y >= 158 && x <= 590 && y <= 219) {
                            this.keyPressed(53);
                        } else if (x >= 90 && y >= 248 && x <= 315 && y <= 309) {
                            this.keyPressed(53);
                        } else if (x >= 335 && y >= 248 && x <= 560 && y <= 309) {
                            this.keyPressed(53);
                        }
                    } else if (x >= 31 && y >= 68 && x <= 256 && y <= 129) {
                        this.keyPressed(53);
                    } else if (x >= 369 && y >= 68 && x <= 621 && y <= 129) {
                        this.keyPressed(53);
                    } else if (x >= 60 && y >= 158 && x <= 285 && y <= 219) {
                        this.keyPressed(53);
                    } else if (x >= 365 && y >= 158 && x <= 590 && y <= 219) {
                        this.keyPressed(53);
                    } else if (x >= 90 && y >= 248 && x <= 315 && y <= 309) {
                        this.keyPressed(53);
                    } else if (x >= 335 && y >= 248 && x <= 560 && y <= 309) {
                        this.keyPressed(53);
                    }
                } else if (this.subState == 1) {
                    if (x >= 380 && x <= 466 && y >= 120 && y <= 290) {
                        this.keyPressed(53);
                    }
                }
                break;
            case 7:
                // In states 7 and 8, any release continues, wherever it lands.
                this.keyPressed(53);
                break;
            case 8:
                this.keyPressed(53);
        }
    }
}
