import javax.microedition.lcdui.CommandListener;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;
import javax.microedition.lcdui.game.GameCanvas;
import javax.microedition.lcdui.game.Sprite;

public final class GameScreen extends GameCanvas
    implements Runnable, CommandListener {

    public AquaBlastLiteMidlet midlet;
    public Thread gameThread;
    public static int logicalWidth;
    public static int screenWidth;
    public static int offsetX;
    public static int offsetY;
    public static int screenWidth2;
    public static int screenHeight;
    public static int scrollX;
    public byte gameState;
    public Image titleImage;
    public Image sideBottomImage;
    public Image sideImage;
    public Image groundDecorImage;
    public Image[] characterImages;
    public Image smallTextImage;
    public Image background;
    public Image bannerImage;
    public Image bgImage;
    public Image mapImage;
    public Image[] levelMarkerImages;
    public Image logoImage;
    public Image aboutImage;
    public Image arrowImage;
    public Image[] buttonImages;
    public Image musicTextImage;
    public Image[] optionImages;
    public Image bonusImage;
    public Image cursorImage;
    public Image perfectImage;
    public Sprite animatedSprite;
    public Image splashImage;
    public Image[] softKeyImages;
    public Image resultText3Image;
    public Image cornerImage;
    public String[] highScoreNames = {" - ", " - ", " - ", " - ", " - "};
    public int[] highScores = {0, 0, 0, 0, 0};
    public byte menuScreen = 5;
    public byte selectedIndex = 0;
    public byte subState;
    public byte menuSelection;
    public byte health;
    public byte animFrame3;
    public int stateTimer;
    public int bonusX;
    public int bonusY;
    public int rectCount;
    public boolean bonusActive;
    public boolean extraOption;
    public boolean fallingActive;
    public boolean isDragging;
    public boolean isPlayingIntro;
    public static String[] textLines;

    /**
     * Draws the frame for the current gameState. Nothing is drawn until gameThread is set. Any
     * exception is printed rather than thrown, so a frame that fails keeps whatever was already
     * drawn. Anchor 20 on every drawImage is Graphics.TOP | Graphics.LEFT.
     */
    public final void paint(Graphics g) {
        try {
            if (gameThread != null) {
                // The fill runs before any translate, so it clears the whole screen, including the
                // area outside the logical view.
                g.setColor(6049121);
                g.fillRect(0, 0, screenWidth2, screenHeight);
                g.translate(offsetX, offsetY);
                // After this translate, an x written as scrollX + n lands at offsetX + n on screen
                // whatever scrollX is. The translate(scrollX, 0) at the end undoes only this step.
                g.translate( -scrollX, 0);
                // setClip replaces the clip rather than intersecting it. That is why each band
                // below sets its own window and the full view is set again afterwards. screenWidth
                // is passed here as the clip height.
                g.setClip(scrollX, 0, logicalWidth, screenWidth);
                switch (gameState) {
                    case 0:
                    case 9:
                        paintGame(g);
                        g.setClip(scrollX, 0, logicalWidth, screenWidth);
                        // health indexes characterImages, so -1 means there is no picture and the
                        // bonus is skipped.
                        if (bonusActive && health != -1) {
                            g.drawImage(bonusImage, bonusX + 2, bonusY - 18, 20);
                            g.drawImage(characterImages[health], bonusX, bonusY, 20);
                        }
                        if (gameState == 9) {
                        }
                        break;

                    case 1:
                        if (fallingActive) {
                            paintGame(g);
                            paintSparkles(g);
                        } else {
                            paintGame(g);
                            g.setClip(scrollX, 0, logicalWidth, screenWidth);
                            // Clip and draw offset cut one 28-pixel band out of bgImage. Clip top
                            // 158 minus draw y 130 shows rows 28 to 55. The same pattern reads
                            // rows 112, 140 and 168 in state 3 and rows 56 and 84 in state 4.
                            g.setClip(scrollX + 166, 158, logicalWidth, 28);
                            g.drawImage(bgImage, scrollX + 166, 130, 20);
                        }
                        break;

                    case 2:
                        g.setClip(scrollX, 0, logicalWidth, screenWidth);
                        g.drawImage(mapImage, scrollX + 0, 0, 20);
                        // Markers run from 0 to rectCount inclusive. The selected one is drawn
                        // only while animFrame3 is 12 to 15, so it blinks. All others always show
                        // marker 0.
                        for (int i = 0; i < rectCount + 1; i++) {
                            if (i == selectedIndex) {
                                // 选中项闪烁
                                if (animFrame3 >= 12 && animFrame3 <= 15) {
                                    g.drawImage(levelMarkerImages[1], scrollX + levelRects[i][7], levelRects[i][8], 20);
                                }
                            } else {
                                g.drawImage(levelMarkerImages[0], scrollX + levelRects[i][7], levelRects[i][8], 20);
                            }
                        }
                        // The cursor shows only while stateTimer is 5 to 9.
                        if (stateTimer >= 5 && stateTimer <= 9) {
                            g.drawImage(cursorImage, scrollX + 182, 155, 20);
                        }
                        break;

                    case 3:
                        paintGame(g);
                        g.setClip(scrollX, 0, logicalWidth, screenWidth);
                        // The option for menuSelection 0 sits at x 182. Any other selection swaps
                        // the two images.
                        if (menuSelection == 0) {
                            g.drawImage(optionImages[0], scrollX + 182, 178, 20);
                            g.drawImage(optionImages[1], scrollX + 362, 178, 20);
                        } else {
                            g.drawImage(optionImages[0], scrollX + 362, 178, 20);
                            g.drawImage(optionImages[1], scrollX + 182, 178, 20);
                        }
                        g.setClip(scrollX + 170, 118, logicalWidth, 28);
                        g.drawImage(bgImage, scrollX + 170, 6, 20);
                        g.setClip(scrollX + 80, 194, logicalWidth, 28);
                        g.drawImage(bgImage, scrollX + 80, 54, 20);
                        g.setClip(scrollX + 258, 194, logicalWidth, 28);
                        g.drawImage(bgImage, scrollX + 258, 26, 20);
                        break;

                    case 4:
                        paintGame(g);
                        g.setClip(scrollX, 0, logicalWidth, screenWidth);
                        g.setClip(scrollX + 0, 0, logicalWidth, screenWidth);
                        // Two buttons 70 pixels apart. Only the one matching menuSelection uses
                        // buttonImages[0].
                        for (int i = 0; i < 2; i++) {
                            if (menuSelection == i) {
                                g.drawImage(buttonImages[0], scrollX + 208, 110 + i * 70, 20);
                            } else {
                                g.drawImage(buttonImages[1], scrollX + 208, 110 + i * 70, 20);
                            }
                        }
                        g.setClip(scrollX + 166, 128, logicalWidth, 28);
                        g.drawImage(bgImage, scrollX + 166, 72, 20);
                        g.setClip(scrollX + 166, 198, logicalWidth, 28);
                        g.drawImage(bgImage, scrollX + 166, 114, 20);
                        break;

                    case 5:
                        paintGame(g);
                        g.setClip(scrollX, 0, logicalWidth, screenWidth);
                        g.drawImage(resultText3Image, scrollX + 114, 142, 20);
                        break;

                    case 6:
                        paintBackground(g);
                        g.setClip(scrollX, 0, logicalWidth, screenWidth);
                        g.drawImage(musicTextImage, scrollX + 193, 6, 20);

                        switch (subState) {
                            case 0:
                                g.setClip(scrollX, 0, logicalWidth, screenWidth);
                                // menuScreen 5 lays out five buttons and any other value six. All
                                // are drawn unselected first, then the selectedIndex one is drawn
                                // over, so an index out of range highlights nothing.
                                if (menuScreen == 5) {
                                    g.drawImage(buttonImages[1], scrollX + 216, 68, 20);
                                    g.drawImage(buttonImages[1], scrollX + 60, 158, 20);
                                    g.drawImage(buttonImages[1], scrollX + 365, 158, 20);
                                    g.drawImage(buttonImages[1], scrollX + 90, 248, 20);
                                    g.drawImage(buttonImages[1], scrollX + 335, 248, 20);

                                    g.setClip(scrollX + 0, 0, logicalWidth, screenWidth);
                                    switch (selectedIndex) {
                                        case 0:
                                            g.drawImage(buttonImages[0], scrollX + 216, 68, 20);
                                            break;

                                        case 1:
                                            g.drawImage(buttonImages[0], scrollX + 60, 158, 20);
                                            break;

                                        case 2:
                                            g.drawImage(buttonImages[0], scrollX + 365, 158, 20);
                                            break;

                                        case 3:
                                            g.drawImage(buttonImages[0], scrollX + 90, 248, 20);
                                            break;

                                        case 4:
                                            g.drawImage(buttonImages[0], scrollX + 335, 248, 20);
                                            break;
                                    }
                                    g.setClip(scrollX + 0, 0, logicalWidth, screenWidth);

                                    // These are 24-pixel labels from smallTextImage. 88 - 64 shows
                                    // the band at row 24, 178 - 130 row 48, 178 - 106 row 72, 268
                                    // - 172 row 96 and 268 - 148 row 120.
                                    g.setClip(scrollX + 240, 88, 186, 24);
                                    g.drawImage(smallTextImage, scrollX + 240, 64, 20);
                                    g.setClip(scrollX + 382, 178, 186, 24);
                                    g.drawImage(smallTextImage, scrollX + 382, 130, 20);
                                    g.setClip(scrollX + 82, 178, 186, 24);
                                    g.drawImage(smallTextImage, scrollX + 82, 106, 20);
                                    g.setClip(scrollX + 112, 268, 186, 24);
                                    g.drawImage(smallTextImage, scrollX + 112, 172, 20);
                                    g.setClip(scrollX + 362, 268, 186, 24);
                                    g.drawImage(smallTextImage, scrollX + 362, 148, 20);
                                } else {
                                    g.drawImage(buttonImages[1], scrollX + 31, 68, 20);
                                    g.drawImage(buttonImages[1], scrollX + 396, 68, 20);
                                    g.drawImage(buttonImages[1], scrollX + 60, 158, 20);
                                    g.drawImage(buttonImages[1], scrollX + 365, 158, 20);
                                    g.drawImage(buttonImages[1], scrollX + 90, 248, 20);
                                    g.drawImage(buttonImages[1], scrollX + 335, 248, 20);

                                    g.setClip(scrollX + 0, 0, logicalWidth, screenWidth);
                                    switch (selectedIndex) {
                                        case 0:
                                            g.drawImage(buttonImages[0], scrollX + 31, 68, 20);
                                            break;

                                        case 1:
                                            g.drawImage(buttonImages[0], scrollX + 396, 68, 20);
                                            break;

                                        case 2:
                                            g.drawImage(buttonImages[0], scrollX + 60, 158, 20);
                                            break;

                                        case 3:
                                            g.drawImage(buttonImages[0], scrollX + 365, 158, 20);
                                            break;

                                        case 4:
                                            g.drawImage(buttonImages[0], scrollX + 90, 248, 20);
                                            break;

                                        case 5:
                                            g.drawImage(buttonImages[0], scrollX + 335, 248, 20);
                                            break;
                                    }
                                    g.setClip(scrollX + 0, 0, logicalWidth, screenWidth);

                                    g.setClip(scrollX + 52, 88, 186, 24);
                                    g.drawImage(smallTextImage, scrollX + 52, 88, 20);
                                    g.setClip(scrollX + 419, 88, 186, 24);
                                    g.drawImage(smallTextImage, scrollX + 419, 64, 20);
                                    g.setClip(scrollX + 82, 178, 186, 24);
                                    g.drawImage(smallTextImage, scrollX + 82, 106, 20);
                                    g.setClip(scrollX + 382, 178, 186, 24);
                                    g.drawImage(smallTextImage, scrollX + 382, 130, 20);
                                    g.setClip(scrollX + 112, 268, 186, 24);
                                    g.drawImage(smallTextImage, scrollX + 112, 172, 20);
                                    g.setClip(scrollX + 362, 268, 186, 24);
                                    g.drawImage(smallTextImage, scrollX + 362, 148, 20);
                                }
                                break;

                            case 1:
                                g.setClip(scrollX, 0, logicalWidth, screenWidth);
                                // Transform 2 is Sprite.TRANS_MIRROR, so the second copy, 249
                                // pixels to the right, is a mirror image of the first.
                                animatedSprite.setTransform(0);
                                animatedSprite.setPosition(scrollX + 73, 60);
                                animatedSprite.paint(g);
                                animatedSprite.setTransform(2);
                                animatedSprite.setPosition(scrollX + 73 + 249, 60);
                                animatedSprite.paint(g);

                                g.setClip(scrollX + 224, 84, 186, 24);
                                g.drawImage(smallTextImage, scrollX + 224, 12, 20);

                                g.setClip(scrollX, 0, logicalWidth, screenWidth);
                                // This translate also moves every clip set below. It must be
                                // undone before the break, or paintTopSprites and the ground
                                // pieces would be shifted by 140, 34.
                                g.translate(140, 34);
                                for (int i = 0; i < 3; i++) {
                                    g.setClip(scrollX + 0, 0, logicalWidth, screenWidth);
                                    if (i != menuSelection) {
                                        g.drawImage(optionImages[1], scrollX + 230, 80 + i * 60, 20);
                                    } else {
                                        g.drawImage(optionImages[0], scrollX + 230, 80 + i * 60, 20);
                                    }
                                }

                                // 更多 g.drawImage 固定坐标
                                g.setClip(scrollX + 28, 100, 160, 24);
                                // The left labels read background rows 0, 24 and 96, found as clip
                                // top minus draw y.
                                g.drawImage(background, scrollX + 28, 100, 20);
                                g.setClip(scrollX + 28, 160, 160, 24);
                                g.drawImage(background, scrollX + 28, 136, 20);
                                g.setClip(scrollX + 28, 220, 160, 24);
                                g.drawImage(background, scrollX + 28, 124, 20);

                                // 右侧三个重绘
                                g.setClip(scrollX + 196, 100, 160, 24);
                                // Each toggle shows the background band at row 72 when false and
                                // row 48 when true. For example, 100 - (100 - 72 + 24) = 48.
                                g.drawImage(background, scrollX + 196, 100 - 72 + (isDragging ? 24 : 0), 20);

                                g.setClip(scrollX + 196, 160, 160, 24);
                                g.drawImage(background, scrollX + 196, 160 - 72 + (isPlayingIntro ? 24 : 0), 20);

                                g.setClip(scrollX + 196, 220, 160, 24);
                                g.drawImage(background, scrollX + 196, 220 - 72 + (extraOption ? 24 : 0), 20);

                                g.translate( -140,  -34);
                                break;

                            case 2:
                                g.setClip(scrollX, 0, logicalWidth, screenWidth);
                                animatedSprite.setTransform(0);
                                animatedSprite.setPosition(scrollX + 73, 60);
                                animatedSprite.paint(g);
                                animatedSprite.setTransform(2);
                                animatedSprite.setPosition(scrollX + 73 + 249, 60);
                                animatedSprite.paint(g);

                                g.setClip(scrollX + 224, 84, 186, 24);
                                g.drawImage(smallTextImage, scrollX + 224, 36, 20);

                                g.setClip(scrollX, 0, logicalWidth, screenWidth);
                                g.translate(0, 46);
                                g.setColor(0);
                                // Five rows 30 pixels apart, at y 92 to 212 before the extra 46.
                                // Both score arrays must hold at least five entries.
                                for (int i = 0; i < 5; i++) {
                                    drawText(highScoreNames[i], g, scrollX + 238, 92 + i * 30, 0, logicalWidth, 0);
                                    drawText(String.valueOf(highScores[i]), g, scrollX + 386, 92 + i * 30, 0, logicalWidth, 0);
                                }
                                g.translate(0,  -46);
                                break;

                            case 3:
                                g.setClip(scrollX, 0, logicalWidth, screenWidth);
                                animatedSprite.setTransform(0);
                                animatedSprite.setPosition(scrollX + 73, 60);
                                animatedSprite.paint(g);
                                animatedSprite.setTransform(2);
                                animatedSprite.setPosition(scrollX + 73 + 249, 60);
                                animatedSprite.paint(g);

                                // 滚动条
                                g.setColor(4465156);
                                g.fillRect(529, 80, 2, 220);
                                g.setColor(0);
                                // The scroll knob moves 5 pixels per step of menuSelection, while
                                // the text moves 22.
                                g.drawImage(perfectImage, 521, 85 + menuSelection * 5, 20);

                                g.setClip(scrollX + 120, 84, logicalWidth, 198);
                                drawText(textLines[0], g, scrollX + 120, 84 - menuSelection * 22, 0, logicalWidth - 120, 0);
                                g.setClip(scrollX, 0, logicalWidth, screenWidth);

                                // textEndPos falls 22 per step, and each threshold is 66 (three
                                // steps) below the one before. So picture k first shows at
                                // menuSelection 4 + 3k, near y 228 (316 - 4 * 22 = 228 for the
                                // first), and then rises 22 per step with the text.
                                // characterImages needs at least nine entries here.
                                int textEndPos = 84 - menuSelection * 22;
                                g.setClip(scrollX + 174, 84, logicalWidth, 198);
                                // Each picture is clipped to the same 198-pixel window as the
                                // text, so it scrolls out at the top together with it.
                                if (textEndPos <= -4) {g.drawImage(characterImages[1], scrollX + 384, 316 - menuSelection * 22, 20);} 
                                if (textEndPos <= -70) {g.drawImage(characterImages[0], scrollX + 384, 382 - menuSelection * 22, 20);} 
                                if (textEndPos <= -136) {g.drawImage(characterImages[2], scrollX + 384, 448 - menuSelection * 22, 20);} 
                                if (textEndPos <= -202) {g.drawImage(characterImages[4], scrollX + 384, 514 - menuSelection * 22, 20);} 
                                if (textEndPos <= -268) {g.drawImage(characterImages[3], scrollX + 384, 580 - menuSelection * 22, 20);} 
                                if (textEndPos <= -334) {g.drawImage(characterImages[6], scrollX + 384, 646 - menuSelection * 22, 20);} 
                                if (textEndPos <= -400) {g.drawImage(characterImages[7], scrollX + 384, 714 - menuSelection * 22, 20);} 
                                if (textEndPos <= -466) {g.drawImage(characterImages[8], scrollX + 384, 778 - menuSelection * 22, 20);} 

                                g.setClip(scrollX + 0, 0, logicalWidth, screenWidth);
                                break;

                            case 4:
                                int texty = 64;
                                // Subtraction binds tighter than >>, so this is (logicalWidth -
                                // 113) / 2, which centres a 113-pixel width. With logicalWidth 640
                                // it gives 263, plus 2.
                                g.drawImage(splashImage, scrollX + (logicalWidth - 113 >> 1) + 2, texty, 20);
                                texty += 61;
                                g.drawImage(arrowImage, scrollX + (logicalWidth - 130 >> 1) + 2, texty, 20);
                                texty += 20;
                                g.drawImage(aboutImage, scrollX + (logicalWidth - 173 >> 1), texty, 20);
                                break;
                        }

                        // The ground pieces and side pieces are drawn after the submenu, so they
                        // stay on top of it.
                        paintTopSprites(g);

                        g.setClip(scrollX, 0, logicalWidth, screenWidth);
                        g.drawImage(groundDecorImage, scrollX + 189, 328, 20);
                        g.drawImage(groundDecorImage, scrollX + 280, 333, 20);
                        g.drawImage(groundDecorImage, scrollX + 362, 324, 20);
                        g.drawImage(groundDecorImage, scrollX + 538, 330, 20);
                        // The side pieces are placed from the bottom of the clip height: 148 and
                        // 75 pixels above it.
                        g.drawImage(sideImage, scrollX - 12, screenWidth - 148, 20);
                        g.drawImage(sideBottomImage, scrollX - 9, screenWidth - 75, 20);
                        g.drawImage(sideImage, scrollX + 582, screenWidth - 148, 20);
                        g.drawImage(sideBottomImage, scrollX + 582, screenWidth - 75, 20);

                        if (subState == 0) {
                            // Soft-key image 0 shows on the main menu (subState 0), image 1 in
                            // every submenu.
                            g.drawImage(softKeyImages[0], scrollX + (logicalWidth - 62), screenWidth - 59, 20);
                        } else {
                            g.drawImage(softKeyImages[1], scrollX + (logicalWidth - 62), screenWidth - 59, 20);
                        }
                        break;

                    case 7:
                        paintBackground(g);
                        g.setClip(scrollX, 0, logicalWidth, screenWidth);
                        g.drawImage(titleImage, scrollX + 142, 20, 20);
                        g.drawImage(cornerImage, scrollX + 490, 220, 20);
                        // In state 7, paintSprites is drawn before the ground pieces, so those
                        // pieces cover the sprites.
                        paintSprites(g);

                        g.setClip(scrollX, 0, logicalWidth, screenWidth);
                        g.drawImage(groundDecorImage, scrollX + 189, 328, 20);
                        g.drawImage(groundDecorImage, scrollX + 280, 333, 20);
                        g.drawImage(groundDecorImage, scrollX + 362, 324, 20);
                        g.drawImage(groundDecorImage, scrollX + 538, 330, 20);
                        g.drawImage(sideImage, scrollX - 12, screenWidth - 148, 20);
                        g.drawImage(sideBottomImage, scrollX - 9, screenWidth - 75, 20);
                        g.drawImage(sideImage, scrollX + 582, screenWidth - 148, 20);
                        g.drawImage(sideBottomImage, scrollX + 582, screenWidth - 75, 20);
                        // The cursor uses the same stateTimer window of 5 to 9 as in state 2.
                        if (stateTimer >= 5 && stateTimer <= 9) {g.drawImage(cursorImage, scrollX + 182, screenWidth - 100, 20);} 
                        break;

                    case 8:
                        g.setColor(16777215);
                        g.fillRect(0, 0, logicalWidth, screenWidth);
                        // The same precedence rule applies here: the logo is centred as a 300 by
                        // 185 box.
                        g.drawImage(logoImage, scrollX + (logicalWidth - 300 >> 1), screenWidth - 185 >> 1, 20);
                        break;
                }
                g.translate(scrollX, 0);
            }
        } catch (Exception ex) {
            ex.printStackTrace();
        }
    }
}
