/*
 * Runs the startup sequence: update moves phase from showing the splash image to loading game
 * assets, one step per call, and then to a timed wait before handing the canvas to the menu. The
 * constructor starts at phase 1, which loads the splash image and records startTime. Phase 2 drops
 * the image and loads the assets while render fills a progress bar from progressWidth. Phase 3
 * sets gameMenu as the next scene once 4000 ms have passed since startTime.
 */
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

public class SplashScreen extends Scene {
    public static GameMenu gameMenu;
    private Image logoImage;
    private long startTime;

    // 0 = logo, 1 = show splash, 2 = loading assets, 3 = waiting to show the menu
    private int phase;

    // asset loading step
    private int loadStep = 0;

    public SplashScreen() {
        phase = 1;
    }

    // shown again while loading: bring the splash image back
    public void onShow() {
        // Returning to phase 1 reloads the splash image on the next update. loadStep is kept, so
        // loading resumes at the step it had reached.
        if (phase == 2) {
            phase = 1;
        }
    }

    public void render(Graphics g) {
        if (logoImage != null) {
            g.drawImage(logoImage, 0, 0, Graphics.LEFT | Graphics.TOP);
        }

        // loading progress bar
        g.setColor(0x32c847);
        // The bar is empty until the first load step completes and grows to 134 pixels after the
        // last.
        g.fillRect(21, 154, progressWidth, 6);
    }

    // a key press shortens the wait
    public void onKeyPressed(int key) {
        // Moving startTime back by 4000 means the 4000 ms waits in phases 0 and 3 count as already
        // elapsed at the next update.
        startTime -= 4000;
    }

    private int progressWidth = 0;

    public void update(long worldTime) {
        if (phase == 0) {

            try {
                if (logoImage == null) {
                    logoImage = Image.createImage("/jamdatlogo.png");
                    startTime = worldTime;
                }
            } catch (Exception e) {
            }


            if (worldTime >= startTime + 4000)    // show the logo for four seconds
            {
                logoImage = null;
                System.gc();
                phase = 1;
            }
        } else if (phase == 1) {
            try {
                if (logoImage == null) {
                    logoImage = Image.createImage("/splash.png");
                    startTime = worldTime;
                }
            } catch (Exception e) {
            }


            phase = 2;
        } else if (phase == 2) {

            // release the splash image
            if (logoImage != null) {
                logoImage = null;
                System.gc();
            }

            // The canvas is needed only by steps 11 and 12.
            PoolCanvas b = PoolCanvas.instance();

            // load assets + create panes
            try {
                switch (loadStep) {
                    case 0:
                        GameMain.digitsImage = Image.createImage("/digits.png");
                        break;
                    case 1:
                        GameMain.ballsImage = Image.createImage("/balls.png");
                        break;
                    case 3:
                        GameMain.boardImage = Image.createImage("/table.png");
                        break;
                    case 4:
                        LevelButton.background = Image.createImage("/player.png");
                        break;
                    case 5:
                        AimGuide.powerStrip = Image.createImage("/power.png");
                        break;
                    case 6:
                        AimGuide.panelImage = Image.createImage("/english.png");
                        break;
                    case 7:
                        GameMain.shadowImage = Image.createImage("/shadow.png");
                        break;
                    case 8:
                        // Must precede step 9, which sets gameMenu's background.
                        gameMenu = new GameMenu();
                        break;
                    case 9:
                        gameMenu.background = Image.createImage("/background.png");
                        break;
                    case 10:
                        BitmapFont.load();
                        break;
                    case 11:
                        b.loadSounds();
                        break;
                    case 12:
                        b.getOptions().load();
                        break;
                    case 13:
                        gameScene = new EventQueue();
                        break;
                }
                // Reached only when the step did not throw. A failing step leaves loadStep
                // unchanged, so the same step is retried on the next update. Step 2 has no case
                // and only advances the counter.
                loadStep++;

                if (loadStep <= 14) {
                    // Integer scaling of 134 pixels over 14 steps, for example step 7 gives 134 *
                    // 7 / 14 = 67.
                    progressWidth = 134 * loadStep / 14;
                    if (loadStep == 14) {
                        phase = 3;
                    }
                }
            } catch (Exception e) {
            }
        } else if (phase == 3) {
            // startTime was set when the splash image loaded, so loading time counts toward this
            // wait.
            if (worldTime >= startTime + 4000) {
                PoolCanvas.instance().setNextScene(gameMenu);
            }
        }
    }

    public static EventQueue gameScene;
}
