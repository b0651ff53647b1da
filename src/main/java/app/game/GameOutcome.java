/*
 * Runs the play screen of a tile-pairing puzzle as a singleton whose stage stacks a background, a
 * HUD, a tile group, a marker group, and pause, fail, win and quest panels. startLevel records the
 * level and marks a quest pending. show slides the HUD in and opens the quest panel; dismissing
 * that panel builds a FlowBoard, passes it to BoardStage.setBoard and sets boardRunning. While
 * boardRunning is true, BoardStage.act runs the timer, auto-fill and auto-rotation, and touchDown
 * pairs two tiles joined by a board path, scoring with a combo multiplier. endLevel stops play and
 * shows the fail or win panel.
 */
package app.game;

import aurelienribon.tweenengine.BaseTween;
import aurelienribon.tweenengine.Timeline;
import aurelienribon.tweenengine.Tween;
import aurelienribon.tweenengine.TweenCallback;

import app.assets.ResolutionResolver;
import app.model.CellData;
import app.model.FlowBoard;
import app.model.GameState;
import app.model.LevelData;
import app.assets.SoundManager;
import app.ui.MovingTile;
import app.ui.ParticleGroupActor;
import app.ui.PressScaleListener;
import app.ui.ScaledLabel;
import app.ui.SoundClickListener;
import app.ui.TaggedImage;
import app.ui.ToggleImage;

import com.badlogic.gdx.Input;
import com.badlogic.gdx.graphics.Color;
import com.badlogic.gdx.graphics.g2d.BitmapFont;
import com.badlogic.gdx.graphics.g2d.ParticleEffect;
import com.badlogic.gdx.graphics.g2d.ParticleEffectPool;
import com.badlogic.gdx.graphics.g2d.TextureAtlas;
import com.badlogic.gdx.graphics.g2d.TextureRegion;
import com.badlogic.gdx.math.Interpolation;
import com.badlogic.gdx.math.MathUtils;
import com.badlogic.gdx.math.Vector2;
import com.badlogic.gdx.scenes.scene2d.Action;
import com.badlogic.gdx.scenes.scene2d.Actor;
import com.badlogic.gdx.scenes.scene2d.Group;
import com.badlogic.gdx.scenes.scene2d.InputEvent;
import com.badlogic.gdx.scenes.scene2d.Stage;
import com.badlogic.gdx.scenes.scene2d.actions.Actions;
import com.badlogic.gdx.scenes.scene2d.ui.Label;
import com.badlogic.gdx.scenes.scene2d.utils.ClickListener;
import com.badlogic.gdx.scenes.scene2d.utils.TextureRegionDrawable;
import com.badlogic.gdx.utils.Align;
import com.badlogic.gdx.utils.Array;

import java.util.HashMap;
import java.util.Map;
import java.util.Random;
import java.util.Set;

/**
 * Only getInstance constructs the screen, because the constructor is private. The same instance
 * and its panels are reused for every level, so per-level state is reset in QuestPanel.show and
 * BoardStage.setBoard rather than here.
 */
public final class GameOutcome extends BaseScreen {
    /**
     * Swaps still available this level. QuestPanel.show loads it from the level. The swap button,
     * the S key and the automatic reshuffle after a match each spend one, and each does so only
     * while it is above zero.
     */
    private int swapsLeft;
    /**
     * Hints still available. QuestPanel.show loads it from the level, and the hint button or the H
     * key spends one, each guarded so it never goes below zero.
     */
    private int hintsLeft;
    /**
     * Seconds remaining. QuestPanel.show sets it to the level's time limit, and BoardStage.act
     * reduces it by the frame delta and clamps it at zero. It also scales the auto intervals and
     * sets the time bonus.
     */
    private float timeLeft;
    private LevelData level;
    /**
     * Set from the level's rule when the quest panel is dismissed, and passed to
     * FlowBoard.removePair on every match.
     */
    private FlowBoard.PathShape pathShape;
    /**
     * Icon drawn on every tile of the level, picked in startLevel by level id divided by 24.
     */
    private TextureRegion iconRegion;
    /**
     * Bottom-left corner of the tile grid in stage coordinates, recomputed in setBoard. Every
     * cell-to-position conversion adds column times tileSize to boardX and the flipped row times
     * tileSize to boardY.
     */
    float boardX;
    float boardY;
    /**
     * Background alpha during play. pausePanel.hide fades the background to this value and quest
     * dismissal sets it directly, while the pause, quest, fail and win panels bring it back to
     * full opacity.
     */
    private float dimmedAlpha = 0.3f;
    PressScaleListener pressListener = new PressScaleListener();
    /**
     * True from startLevel or a replay until the quest panel is dismissed. show and the replay
     * handlers open the quest panel only while it is set.
     */
    private boolean questPending = false;
    BoardStage boardStage = new BoardStage();
    Random random = new Random();
    /**
     * Field initializers run before the constructor body, so the game atlas, its region lists and
     * tileSize are all ready when the constructor builds the stage.
     */
    private SoundClickListener soundClickListener = new SoundClickListener(app);
    TextureAtlas gameAtlas = app.assets.get("images/pack.pack", TextureAtlas.class);
    Array<TextureAtlas.AtlasRegion> iconRegions = gameAtlas.findRegions("ic");
    /**
     * Tile images. A cell's grid value selects one, and quest dismissal draws distinct indexes
     * from this list for the level's pairs.
     */
    Array<TextureAtlas.AtlasRegion> tileRegions = gameAtlas.findRegions("image");
    TextureRegion ballRegion = gameAtlas.findRegion("ball");
    /**
     * Distance between neighbouring cells: the ball image width plus 2 scaled units of spacing.
     */
    float tileSize = ballRegion.getRegionWidth() + app.scaleX(2.0f);
    /**
     * Added first in the constructor, so it is drawn beneath every other actor and fills the whole
     * stage.
     */
    TaggedImage background = new TaggedImage();
    private BitmapFont font;
    LevelHud levelHud;
    ScoreHud scoreHud;
    TimeHud timeHud;
    private Group hudGroup;
    private Group overlayGroup;
    CounterButton hintButton;
    CounterButton swapButton;
    private PausePanel pausePanel;
    private Group boardGroup;
    private FailPanel failPanel;
    private WinPanel winPanel;
    private QuestPanel questPanel;
    /**
     * Gate for the timer, the automatic fill and rotation, and tile taps. Only quest dismissal and
     * resumeGame set it; pauseGame, endLevel and the fail and win panels clear it.
     */
    private boolean boardRunning;
    /**
     * Explosion effects for matched tiles, with 2 effects preallocated and at most 60 kept free in
     * the pool.
     */
    ParticleEffectPool particlePool;
    public static GameOutcome instance;

    /**
     * Why a level ended. endLevel fails BoardFull at once; the other reasons only pick the failure
     * message when the score check is skipped.
     */
    enum EndReason {Timeout, NoMove, BoardFull, Empty}

    private GameOutcome() {
        // Draw order follows the order actors are added: background, path markers, HUD, tiles,
        // then the pause, fail, win and quest panels. The panels therefore cover the board, and
        // the markers sit beneath the tiles.
        background.setSize(boardStage.getWidth(), boardStage.getHeight());
        background.setFillParent(true);
        boardStage.addActor(background);
        final TextureAtlas atlas = app.assets.get("images/ui.pack", TextureAtlas.class);
        // The font's glyph image comes from the 30white region of the UI atlas, and the .fnt path
        // is resolved for the current resolution.
        font = new BitmapFont(new ResolutionResolver(app.resolver).resolve("images/30white.fnt"), atlas.findRegion("30white"), false);
        levelHud = new LevelHud(atlas, "ui_level");
        scoreHud = new ScoreHud(atlas, "ui_score");
        timeHud = new TimeHud(atlas, "ui_time");
        overlayGroup = new Group();
        boardStage.addActor(overlayGroup);
        hudGroup = new Group();
        hudGroup.addActor(levelHud);
        hudGroup.addActor(scoreHud);
        hudGroup.addActor(timeHud);
        final TaggedImage pauseButton = new TaggedImage(atlas.findRegion("btn_pause"));
        pauseButton.addListener(pressListener);
        // Pause sits 5 scaled units from the left edge. The hint button is placed flush right and
        // the swap button just to its left, each 5 scaled units from its neighbour.
        pauseButton.setPosition(app.scaleX(5), app.scaleY(0));
        pauseButton.addListener(soundClickListener);
        pauseButton.addListener(new ClickListener() {
            @Override
            public final void clicked(InputEvent event, float x, float y) {
                GameOutcome.this.pauseGame();
            }
        });

        hintButton = new CounterButton(atlas, "btn_hint");
        hintButton.setPosition(boardStage.getWidth() - app.scaleX(5) - hintButton.getWidth(), app.scaleY(0));
        hintButton.addListener(pressListener);
        hintButton.addListener(new ClickListener() {
            @Override
            public final void clicked(InputEvent event, float x, float y) {
                // The count check keeps hintsLeft from going negative; at zero a tap only plays
                // the click sound that CounterButton attaches.
                if (GameOutcome.this.hintsLeft > 0) {
                    GameOutcome.this.hintsLeft--;
                    GameOutcome.this.hintButton.setCount(GameOutcome.this.hintsLeft);
                    GameOutcome.this.boardStage.removeHintPair();
                }
            }
        });
        hudGroup.addActor(hintButton);

        swapButton = new CounterButton(atlas, "btn_swap");
        swapButton.setPosition(hintButton.getX() - app.scaleX(5) - swapButton.getWidth(), app.scaleY(0));
        swapButton.addListener(pressListener);
        swapButton.addListener(new ClickListener() {
            @Override
            public final void clicked(InputEvent event, float x, float y) {
                // Same pattern as hints: spend one swap, refresh the badge, shuffle the board and
                // play the swap sound.
                if (GameOutcome.this.swapsLeft > 0) {
                    GameOutcome.this.swapsLeft--;
                    GameOutcome.this.swapButton.setCount(GameOutcome.this.swapsLeft);
                    GameOutcome.this.boardStage.shuffle();
                    GameOutcome.this.app.soundManager.playSound(SoundManager.SoundId.Swap);
                }
            }
        });
        hudGroup.addActor(swapButton);
        hudGroup.addActor(pauseButton);
        // The pause panel starts hidden. Its constructor parks it one width left of the stage, so
        // show only has to slide it to x 0.
        pausePanel = new PausePanel(atlas);
        pausePanel.setVisible(false);
        boardStage.addActor(hudGroup);
        boardGroup = new Group();
        boardStage.addActor(boardGroup);
        boardStage.addActor(pausePanel);
        failPanel = new FailPanel(atlas);
        winPanel = new WinPanel(atlas);
        questPanel = new QuestPanel(atlas);
        boardStage.addActor(failPanel);
        boardStage.addActor(winPanel);
        boardStage.addActor(questPanel);
        // Play stays stopped until the first quest panel is dismissed.
        boardRunning = false;
        // The pool copies this one loaded template for each effect it hands out.
        ParticleEffect particleEffect = new ParticleEffect();
        particleEffect.load(new ResolutionResolver(app.resolver).resolve("images/explode.p"), atlas);
        particlePool = new ParticleEffectPool(particleEffect, 2, 60);
    }

    @Override
    public final void pause() {
        super.pause();
        if (boardRunning) {
            pauseGame();
        }
    }

    /**
     * Prepares a level without starting it: logs the level index, stores the level and sets
     * questPending, so the next show or showQuestIfNeeded opens its quest panel. A null atlasPath
     * keeps the current background, which the win panel's next button relies on. Returns the
     * screen for chaining.
     */
    public final GameOutcome startLevel(LevelData levelData, String atlasPath) {
        Map<String, String> params = new HashMap<>();
        params.put("levelIndex", levelData.getId() + "");
        app.logEvent("normal", params);
        level = levelData;
        questPending = true;
        if (atlasPath != null) {
            TextureAtlas atlas = app.assets.get(atlasPath, TextureAtlas.class);
            background.setDrawable(new TextureRegionDrawable(atlas.findRegion("bg")));
        }
        // Every 24 consecutive level ids share one icon; level id 30, for example, uses
        // iconRegions entry 1.
        iconRegion = iconRegions.get(levelData.getId() / 24);
        return this;
    }

    @Override
    public final void show() {
        super.show();
        app.soundManager.playMusic(SoundManager.MusicId.Bg);
        app.hideAds();
        boardGroup.setVisible(true);
        boardGroup.setScale(1);
        boardGroup.getColor().a = 1;
        overlayGroup.setVisible(true);
        // The pause panel is made visible but placed one width off the left edge, so it stays out
        // of view until PausePanel.show slides it in.
        pausePanel.setVisible(true);
        pausePanel.setX(-pausePanel.getWidth());
        // HUD items start at the stage's top edge, just above view, and the counter buttons start
        // at scale 0, so the slideIn calls below animate them into place.
        levelHud.setY(boardStage.getHeight());
        timeHud.setY(boardStage.getHeight());
        scoreHud.setY(boardStage.getHeight());
        hintButton.setScale(0);
        swapButton.setScale(0);
        levelHud.slideIn();
        scoreHud.slideIn();
        timeHud.slideIn();
        hintButton.slideIn();
        swapButton.slideIn();
        // On a first show after startLevel this opens the quest panel; the board itself is only
        // built when that panel is dismissed.
        showQuestIfNeeded();
    }

    private void showQuestIfNeeded() {
        if (questPending) {
            questPanel.show();
        }
    }

    /**
     * Leaves the level from the pause, fail or win panels or the back key. It slides the HUD out,
     * clears the paused state, calls app.releaseGame as the pause panel's hide does, closes both
     * result panels and starts the screen transition.
     */
    private void returnToLevelSelect() {
        levelHud.slideOut();
        scoreHud.slideOut();
        timeHud.slideOut();
        pausePanel.setVisible(false);
        pausePanel.paused = false;
        app.releaseGame();
        winPanel.hide();
        failPanel.hide();
        app.transitionTo(LevelSelectScreen.getInstance(), new TransitionFactory() {
            @Override
            public final Timeline createTransition(Group level, float levelOut, Group select, float selectIn) {
                select.getColor().a = 0.5f;
                select.setX(-selectIn);
                return Timeline.createSequence().beginParallel().push(Tween.to(level, ActorAccessor.alpha, 0.75f).target(0.5f))
                                    .push(Tween.to(select, ActorAccessor.alpha, 0.75f).target(1.0f))
                                    .push(Tween.to(select, ActorAccessor.xy, 0.75f).target(0.0f, 0.0f))
                                    .push(Tween.to(level, ActorAccessor.xy, 0.75f).target(levelOut, 0.0f)).end();
            }
        });
    }

    @Override
    public final void hide() {
        super.hide();
        boardGroup.setVisible(false);
        overlayGroup.setVisible(false);
    }

    /**
     * clearActions drops any shrink still running from pauseGame, so it cannot override the grow
     * to scale 1 and alpha 1 over 0.3 s. Play resumes at once, before the animation ends.
     */
    private void resumeGame() {
        pausePanel.hide();
        boardGroup.clearActions();
        boardGroup.addAction(Actions.parallel(Actions.scaleTo(1.0f, 1.0f, 0.3f), Actions.alpha(1.0f, 0.3f)));
        boardRunning = true;
    }

    /**
     * Shrinks and fades the board to nothing over 0.3 s so tiles cannot be seen while paused, and
     * clears boardRunning to stop the timer and taps.
     */
    private void pauseGame() {
        pausePanel.show();
        boardGroup.clearActions();
        boardGroup.addAction(Actions.parallel(Actions.scaleTo(0.0f, 0.0f, 0.3f), Actions.alpha(0.0f, 0.3f)));
        boardRunning = false;
    }

    @Override
    protected final void onBack() {
        super.onBack();
        if (questPanel.isVisible()) {
            questPanel.dismiss();
        } else if (pausePanel.paused) {
            resumeGame();
        } else if (failPanel.isVisible() || winPanel.isVisible()) {
            returnToLevelSelect();
        } else {
            pauseGame();
        }
    }

    @Override
    public final Stage getStage() {
        return boardStage;
    }

    /**
     * Stage for the whole screen that also holds the board logic. It maps cells to positions for
     * MovingTile, turns taps into matches and advances time-driven events each frame.
     */
    public final class BoardStage extends Stage implements MovingTile.PositionProvider {
        FlowBoard board;
        private int score;
        /**
         * Cell lists built from the level's pair groups; after each match the board slides the
         * cells of every group.
         */
        private Array<Array<CellData>> pairGroups;
        private boolean autoMatch;
        private float autoMatchInterval;
        /**
         * Each auto timer pairs an interval with a countdown. When the countdown reaches zero the
         * action fires and the countdown restarts from the current interval.
         */
        private float autoMatchCountdown;
        /**
         * First tile tapped, pulsing while it waits for a partner; null when nothing is selected.
         */
        private MovingTile selected;
        /**
         * Seconds left in the current combo window; when it runs out in act, comboCount drops back
         * to 0.
         */
        private float comboTimer;
        private float comboWindow;
        private int comboCount;
        private boolean autoRotate;
        private float rotateInterval;
        private float rotateCountdown;

        public BoardStage() {
            super(GameOutcome.this.app.viewport, GameOutcome.this.app.batch);
        }

        public final void shuffle() {
            board.shuffle();
        }

        public final void removeHintPair() {
            board.removeHintPair();
        }

        /**
         * Installs a freshly built board. It detaches old listeners and tiles, creates one
         * MovingTile per filled cell, converts the level's pair groups into cells, and resets
         * combo, auto-action and score state before shuffling.
         */
        public final void setBoard(FlowBoard newBoard) {
            board = newBoard;
            board.clearListeners();
            GameOutcome.this.boardGroup.clear();
            pairGroups = new Array<>();
            // The grid is indexed [i][j], with i below board.width and j below board.height. j is
            // the column, so board.height columns are centred across the stage and board.width
            // rows down it, shifted 10 scaled units up.
            boardX = (boardStage.getWidth() - tileSize * board.height) / 2;
            boardY = (boardStage.getHeight() - tileSize * board.width) / 2 + app.scaleY(10.0f);
            for (int i = 0; i < board.width; i++) {
                for (int j = 0; j < board.height; j++) {
                    // A negative grid value marks an empty cell with no tile; any other value is
                    // the index of the tile image in tileRegions.
                    if (board.grid[i][j] >= 0) {
                        MovingTile tile = new MovingTile(iconRegion, tileRegions.get(board.grid[i][j]), this);
                        tile.setRotation(board.rotations[i][j]);
                        tile.currentCell = new CellData(i, j);
                        board.addListener(tile);
                        // Row 0 is drawn at the top: with board.width 8, row 0 gets y = boardY + 7
                        // * tileSize and row 7 gets boardY.
                        tile.setPosition(boardX + j * tileSize, boardY + (board.width - 1 - i) * tileSize);
                        GameOutcome.this.boardGroup.addActor(tile);
                    }
                }
            }
            for (int[] ids : GameOutcome.this.level.getPairGroups()) {
                // Empty id lists are skipped. An id is a row-major cell number: with board.height
                // 6, id 14 becomes row 14 / 6 = 2, column 14 % 6 = 2.
                if (ids.length > 0) {
                    Array<CellData> pairGroup = new Array<>();
                    for (int id : ids) {
                        pairGroup.add(new CellData(id / board.height, id % board.height));
                    }
                    pairGroups.add(pairGroup);
                }
            }
            comboWindow = GameOutcome.this.level.getComboWindow();
            comboTimer = comboWindow;
            comboCount = 0;
            autoMatch = GameOutcome.this.level.isAutoMatch();
            autoMatchInterval = GameOutcome.this.level.getAutoMatchMax();
            autoMatchCountdown = autoMatchInterval;
            autoRotate = GameOutcome.this.level.isAutoRotate();
            rotateInterval = GameOutcome.this.level.getRotateMax();
            rotateCountdown = rotateInterval;
            score = 0;
            GameOutcome.this.scoreHud.setScore(score);
            // The shuffle runs only after every tile is registered as a board listener. selected
            // is cleared so no tile from a previous board stays selected.
            board.shuffle();
            selected = null;
        }

        // Keyboard shortcuts: D acts on the board; during play S swaps and H uses a hint
        @Override
        public final  boolean keyDown(int keyCode) {
            if (keyCode == Input.Keys.D) {
                if (board != null) {
                    board.dumpGrid();
                }
            } else if (keyCode == Input.Keys.S) {
                if (GameOutcome.this.boardRunning && GameOutcome.this.swapsLeft > 0) {
                    GameOutcome.this.swapsLeft--;
                    GameOutcome.this.swapButton.setCount(GameOutcome.this.swapsLeft);
                    shuffle();
                    GameOutcome.this.app.soundManager.playSound(SoundManager.SoundId.Swap);
                }
            } else if (keyCode == Input.Keys.H) {
                if (GameOutcome.this.boardRunning && GameOutcome.this.hintsLeft > 0) {
                    GameOutcome.this.hintsLeft--;
                    GameOutcome.this.hintButton.setCount(GameOutcome.this.hintsLeft);
                    removeHintPair();
                }
            }
            // The key still goes on to the stage's default handling, so focused actors receive it
            // as well.
            return super.keyDown(keyCode);
        }

        @Override
        public final Vector2 toStagePosition(CellData cell) {
            return new Vector2(boardX + cell.y * tileSize, boardY + (board.width - 1 - cell.x) * tileSize);
        }

        /**
         * Angles in degrees that the automatic rotation may turn a tile to.
         */
        int[] rotationChoices = new int[]{0, 90, 180, 270};

        @Override
        public final void act(float delta) {
            super.act(delta);
            if (GameOutcome.this.boardRunning) {
                GameOutcome.this.timeLeft = GameOutcome.this.timeLeft - delta;
                // The combo window counts down only while positive; reaching zero resets
                // comboCount, so the next match starts a new combo.
                if (comboTimer > 0) {
                    comboTimer -= delta;
                    if (comboTimer <= 0) {
                        comboTimer = 0;
                        comboCount = 0;
                    }
                }
                if (autoMatch) {
                    // Interval shrinks from max towards min as time runs out
                    autoMatchInterval = GameOutcome.this.level.getAutoMatchMin() + GameOutcome.this.timeLeft * (GameOutcome.this.level.getAutoMatchMax() - GameOutcome.this.level.getAutoMatchMin()) / GameOutcome.this.level.getTimeLimit();
                    // A changed interval only takes effect when the current countdown expires. For
                    // example, with min 1, max 3, a 60 s limit and 30 s left, the interval is 1 +
                    // 30 * 2 / 60 = 2 s.
                    autoMatchCountdown -= delta;
                    if (autoMatchCountdown <= 0.0f) {
                        autoMatchCountdown = autoMatchInterval;
                        Array<CellData> cells = board.listEmptyCells();
                        // A pair needs two empty cells. The first pick is removed before the
                        // second draw, so the two cells always differ.
                        if (cells.size >= 2) {
                            GameOutcome.this.app.soundManager.playSound(SoundManager.SoundId.ItemClick);
                            int cellIndex1 = GameOutcome.this.random.nextInt(cells.size);
                            CellData cell1 = cells.get(cellIndex1);
                            cells.removeIndex(cellIndex1);
                            int cellIndex2 = GameOutcome.this.random.nextInt(cells.size);
                            CellData cell2 = cells.get(cellIndex2);
                            cells.removeIndex(cellIndex2);
                            // fillPair returns the tile image index used for both new tiles; each
                            // tile's rotation is read back from the board afterwards.
                            int pair = board.fillPair(cell1, cell2, GameOutcome.this.level.isRotatable());
                            MovingTile tile1 = new MovingTile(iconRegion, tileRegions.get(pair), this);
                            tile1.currentCell = new CellData(cell1.x, cell1.y);
                            board.addListener(tile1);
                            tile1.setPosition(boardX + cell1.y * tileSize, boardY + (board.width - 1 - cell1.x) * tileSize);
                            // New tiles start at scale 0 and grow to full size over 0.2 s.
                            tile1.setScale(0);
                            tile1.setRotation(board.rotations[cell1.x][cell1.y]);
                            tile1.addAction(Actions.scaleTo(1.0f, 1.0f, 0.2f));
                            GameOutcome.this.boardGroup.addActor(tile1);
                            MovingTile tile2 = new MovingTile(iconRegion, tileRegions.get(pair), this);
                            tile2.currentCell = new CellData(cell2.x, cell2.y);
                            board.addListener(tile2);
                            tile2.setPosition(boardX + cell2.y * tileSize, boardY + (board.width - 1 - cell2.x) * tileSize);
                            tile2.setScale(0);
                            tile2.setRotation(board.rotations[cell2.x][cell2.y]);
                            tile2.addAction(Actions.scaleTo(1.0f, 1.0f, 0.2f));
                            GameOutcome.this.boardGroup.addActor(tile2);
                            // No empty cells left after placing this pair means the board held
                            // exactly two and is now full, which fails the level.
                            if (cells.size == 0) {
                                endLevel(EndReason.BoardFull);
                            }
                        }
                    }
                }
                if (autoRotate) {
                    // Same interpolation as the auto-fill interval, between the rotate minimum and
                    // maximum.
                    rotateInterval = GameOutcome.this.level.getRotateMin() + GameOutcome.this.timeLeft * (GameOutcome.this.level.getRotateMax() - GameOutcome.this.level.getRotateMin()) / GameOutcome.this.level.getTimeLimit();
                    rotateCountdown -= delta;
                    if (rotateCountdown <= 0.0f) {
                        rotateCountdown = rotateInterval;
                        Array<CellData> cells = board.listColoredCells();
                        if (cells.size > 0) {
                            int cellIndex = GameOutcome.this.random.nextInt(cells.size);
                            CellData cell = cells.get(cellIndex);
                            cells.removeIndex(cellIndex);
                            int newOrientationIndex = GameOutcome.this.random.nextInt(rotationChoices.length);
                            // If the drawn angle equals the tile's current one, the next angle is
                            // taken instead, or the previous one for the last entry, so the tile
                            // always turns. A tile at 270 that draws 270 moves to 180.
                            if (rotationChoices[newOrientationIndex] == board.rotations[cell.x][cell.y]) {
                                if (newOrientationIndex < rotationChoices.length - 1) {
                                    newOrientationIndex++;
                                } else {
                                    newOrientationIndex--;
                                }
                            }
                            board.setRotation(cell, rotationChoices[newOrientationIndex]);
                        }
                    }
                }
                // Clamping to zero makes the equality check below exact; endLevel clears
                // boardRunning, so the timeout fires only once.
                if (GameOutcome.this.timeLeft < 0.0f) {
                    GameOutcome.this.timeLeft = 0.0f;
                }
                GameOutcome.this.timeHud.setTime(GameOutcome.this.timeLeft);
                if (GameOutcome.this.timeLeft == 0.0f) {
                    endLevel(EndReason.Timeout);
                }
            }
        }

        /**
         * Ends play once; the boardRunning guard ignores any later call. BoardFull always fails.
         * Otherwise the score is checked when the goal is not type 1 or the board is cleared. The
         * reason only chooses the failure message when a type 1 board is left uncleared, and a
         * timeout then gets the not-emptied message.
         */
        private void endLevel(EndReason result) {
            if (GameOutcome.this.boardRunning) {
                GameOutcome.this.boardRunning = false;
                if (result == EndReason.BoardFull) {
                    failPanel.show("The board is full");
                } else if (GameOutcome.this.level.getGoalType() != 1 || board.isCleared()) {
                    // Goal type 1 requires the board to be emptied
                    int timeBonus = MathUtils.round(GameOutcome.this.timeLeft) * 10;
                    int totalScore = score + timeBonus;
                    if (totalScore < GameOutcome.this.level.getTargetScore()) {
                        failPanel.show("You did not reach the \ntarget score");
                    } else {
                        GameState gameState = GameOutcome.this.app.getGameState(GameOutcome.this.level.getId());
                        int bestScore = gameState.getScore();
                        // thresholds[0] is the three-star mark and thresholds[1] the two-star
                        // mark; any winning score earns at least one. With thresholds {900, 600},
                        // a total of 700 earns 2 stars.
                        int stars = 1;
                        int[] thresholds = GameOutcome.this.level.getStarThresholds();
                        if (totalScore >= thresholds[0]) {
                            stars = 3;
                        } else if (totalScore >= thresholds[1]) {
                            stars = 2;
                        }
                        // Score and stars are saved only for a new best. bestScore keeps the
                        // previous best, which the win panel shows.
                        if (bestScore < totalScore) {
                            gameState.setScore(totalScore);
                            gameState.setStars(stars);
                            GameOutcome.this.app.saveGameState(gameState);
                        }
                        winPanel.show(timeBonus, totalScore, bestScore, stars);
                        // The next level is unlocked unless this is the last one, and it starts
                        // with zero score and stars. An already unlocked next level keeps its
                        // progress.
                        if (GameOutcome.this.level.getId() < GameOutcome.this.app.getGameStates().size - 1) {
                            gameState = GameOutcome.this.app.getGameState(GameOutcome.this.level.getId() + 1);
                            if (gameState.isLocked()) {
                                gameState.setLocked(false);
                                gameState.setScore(0);
                                gameState.setStars(0);
                                GameOutcome.this.app.saveGameState(gameState);
                            }
                        }
                    }
                } else if (result == EndReason.NoMove) {
                    failPanel.show("Unable to move");
                } else {
                    failPanel.show("You did not empty the \nboard");
                }
            }
        }

        @Override
        public final  boolean touchDown(int screenX, int screenY, int pointer, int button) {
            if (super.touchDown(screenX, screenY, pointer, button)) {
                return true;
            } else if (!GameOutcome.this.boardRunning) {
                return false;
            } else {
                Vector2 vector2 = new Vector2(screenX, screenY);
                // Converts screen pixels to stage coordinates, because hit works in stage space.
                vector2.set(screenToStageCoordinates(vector2));
                Actor actor = hit(vector2.x, vector2.y, true);
                // Only MovingTile actors count; a tap that hits anything else leaves the selection
                // as it is.
                if (actor == null || !(actor instanceof MovingTile)) {
                    return false;
                } else if (selected == null) {
                    selected = (MovingTile) actor;
                    selected.startPulse();
                    GameOutcome.this.app.soundManager.playSound(SoundManager.SoundId.ItemClick);
                    return false;
                } else {
                    final MovingTile newSelected = (MovingTile) actor;
                    if (newSelected == selected) {
                        selected.stopPulse();
                        selected = null;
                        return false;
                    }
                    // findPath returns the cells joining the two tiles, or null when they cannot
                    // be joined. The two end cells are added so the markers cover the whole route.
                    Set<CellData> path = board.findPath(selected.currentCell, newSelected.currentCell);
                    if (path != null) {
                        GameOutcome.this.app.soundManager.playSound(SoundManager.SoundId.ItemMatch);
                        path.add(selected.currentCell);
                        path.add(newSelected.currentCell);
                        for (final CellData cell : path) {
                            // Each path cell gets a ball marker that waits 0.5 s, then fades,
                            // shrinks and spins a full turn over 0.7 s before removing itself.
                            final TaggedImage fade = new TaggedImage(GameOutcome.this.ballRegion);
                            fade.setOrigin(fade.getWidth() / 2, fade.getHeight() / 2);
                            fade.setPosition(boardX + cell.y * tileSize, boardY + (board.width - 1 - cell.x) * tileSize);
                            GameOutcome.this.overlayGroup.addActor(fade);
                            fade.addAction(Actions.sequence(Actions.delay(0.5f), Actions.parallel(Actions.alpha(0.0f, 0.7f), Actions.scaleTo(0, 0, 0.7f), Actions.rotateBy(360, 0.7f)), new Action() {
                                @Override
                                public boolean act(float delta) {
                                    fade.remove();
                                    return true;
                                }
                            }));
                        }
                        // Both tiles stop listening to the board before removePair changes it
                        // using the level's path shape.
                        board.removeListener(selected);
                        board.removeListener(newSelected);
                        board.removePair(selected.currentCell, newSelected.currentCell, GameOutcome.this.pathShape);
                        // An explosion from the pool starts at the centre of each matched tile.
                        ParticleGroupActor actor2 = new ParticleGroupActor(GameOutcome.this.particlePool.obtain());
                        GameOutcome.this.boardGroup.addActor(actor2);
                        actor2.setPosition(selected.getX() + selected.getOriginX(), selected.getY() + selected.getOriginY());
                        GameOutcome.this.boardGroup.addActor(actor2);
                        actor2 = new ParticleGroupActor(GameOutcome.this.particlePool.obtain());
                        GameOutcome.this.boardGroup.addActor(actor2);
                        actor2.setPosition(newSelected.getX() + newSelected.getOriginX(), newSelected.getY() + newSelected.getOriginY());
                        GameOutcome.this.boardGroup.addActor(actor2);
                        // A first match starts a combo of 1. A match while the window is still
                        // open adds one and restarts the window. Once the window has run out, act
                        // has already set comboCount to 0, so the first branch applies.
                        if (comboCount == 0) {
                            comboCount = 1;
                            comboTimer = comboWindow;
                        } else if (comboTimer > 0) {
                            comboCount += 1;
                            comboTimer = comboWindow;
                        }
                        // The label shows the points for this match; the third match of a combo
                        // reads x3: +30. Its hit returns null, so it never blocks taps on tiles.
                        final ScaledLabel label = new ScaledLabel(comboCount > 1 ? "x" + comboCount + ": +" + comboCount * 10 : "+10", new Label.LabelStyle(GameOutcome.this.font, Color.WHITE)) {
                            @Override
                            public final Actor hit(float x, float y, boolean touchable) {
                                return null;
                            }
                        };
                        label.setScale(app.scale(1.0f));
                        // Centred over the second tile, the label rises 20 units over 0.5 s and
                        // then removes itself.
                        label.setPosition(newSelected.getX() + newSelected.getOriginX() - label.getPrefWidth() / 2, newSelected.getY() + newSelected.getOriginY());
                        label.setColor(0.2901961f, 0.40392157f, 0.38039216f, 1.0f);
                        GameOutcome.this.boardGroup.addActor(label);
                        label.addAction(Actions.sequence(Actions.moveBy(0, 20, 0.5f), new Action() {
                            @Override
                            public final boolean act(float delta) {
                                label.remove();
                                return true;
                            }
                        }));
                        // Each match scores 10 times the combo count, so the third match of a
                        // combo adds 30 points.
                        score = score + comboCount * 10;
                        GameOutcome.this.scoreHud.setScore(score);
                        // After a match that leaves tiles, each pair group slides. If no pair
                        // remains, a swap is spent automatically. With no swaps left, the board is
                        // reshuffled for free when the level allows retries; otherwise the level
                        // ends with NoMove. A cleared board ends the level only for goal type 1;
                        // for other goals play continues until the timer runs out.
                        if (!board.isCleared()) {
                            for (Array<CellData> pairGroup : pairGroups) {
                                board.slideCells(pairGroup, true, Interpolation.linear);
                            }
                            if (!board.hasPair()) {
                                if (GameOutcome.this.swapsLeft == 0) {
                                    if (GameOutcome.this.level.isRetryAllowed()) {
                                        board.shuffle();
                                    } else {
                                        endLevel(EndReason.NoMove);
                                    }
                                } else if (GameOutcome.this.swapsLeft > 0) {
                                    GameOutcome.this.swapsLeft--;
                                    GameOutcome.this.swapButton.setCount(GameOutcome.this.swapsLeft);
                                    shuffle();
                                    GameOutcome.this.app.soundManager.playSound(SoundManager.SoundId.Swap);
                                }
                            }
                        } else if (GameOutcome.this.level.getGoalType() == 1) {
                            endLevel(EndReason.Empty);
                        }
                        selected.remove();
                        newSelected.remove();
                        selected = null;
                        return false;
                    }
                    // No path joins the two tiles, so the second tile becomes the new selection.
                    selected.stopPulse();
                    selected = newSelected;
                    selected.startPulse();
                    GameOutcome.this.app.soundManager.playSound(SoundManager.SoundId.ItemClick);
                    return false;
                }
            }
        }
    }

    /**
     * HUD button with a number badge. It slides by scaling to and from zero instead of moving, and
     * shows 5 until QuestPanel.show sets the level's counts.
     */
    final class CounterButton extends HudItem {
        public CounterButton(TextureAtlas atlas, String imageName) {
            super(atlas, imageName);
            label.setColor(1, 1, 1, 1);
            label.setScale(app.scale(1.0f));
            label.setY(app.scaleY(58));
            setCount(5);
            addListener(soundClickListener);
        }

        /**
         * Recentres the label horizontally for the new text's preferred width, so counts of any
         * digit length stay centred.
         */
        public final void setCount(int count) {
            label.setText(count + "");
            label.setX((getWidth() - label.getPrefWidth()) / 2);
            label.setY(app.scaleY(58));
        }

        @Override
        public final void slideIn() {
            clearActions();
            addAction(Actions.scaleTo(1.0f, 1.0f, 0.5f, Interpolation.fade));
        }

        @Override
        public final void slideOut() {
            clearActions();
            addAction(Actions.scaleTo(0, 0, 0.3f, Interpolation.fade));
        }
    }

    /**
     * Full-screen shadow with a failure panel that drops in from above the stage. The constructor
     * ends with hide, so it starts invisible with the panel parked at the top edge.
     */
    final class FailPanel extends Group {
        Group panel;
        private ScaledLabel messageLabel;

        public FailPanel(TextureAtlas atlas) {
            TaggedImage shadow = new TaggedImage(atlas.findRegion("shadow"));
            shadow.setFillParent(true);
            setSize(boardStage.getWidth(), boardStage.getHeight());
            addActor(shadow);
            panel = new Group();
            TaggedImage image = new TaggedImage(atlas.findRegion("bg_gameover"));
            panel.addActor(image);
            panel.setSize(image.getWidth(), image.getHeight());
            panel.setX((boardStage.getWidth() - panel.getWidth()) / 2.0f);
            TaggedImage titleImage = new TaggedImage(atlas.findRegion("level_fail_title"));
            titleImage.setPosition(app.scaleX(80), app.scaleY(438));
            TaggedImage rip = new TaggedImage(atlas.findRegion("rip"));
            rip.setPosition(app.scaleX(30), app.scaleY(180));
            TaggedImage levelsButton = new TaggedImage(atlas.findRegion("btn_levels_small"));
            levelsButton.addListener(pressListener);
            panel.addActor(levelsButton);
            levelsButton.addListener(soundClickListener);
            levelsButton.addListener(new ClickListener() {
                @Override
                public final void clicked(InputEvent event, float x, float y) {
                    GameOutcome.this.returnToLevelSelect();
                }
            });
            levelsButton.setPosition(app.scaleX(80), app.scaleY(-10));
            TaggedImage replayButton = new TaggedImage(atlas.findRegion("btn_replay_small"));
            replayButton.addListener(pressListener);
            panel.addActor(replayButton);
            replayButton.addListener(soundClickListener);
            replayButton.addListener(new ClickListener() {
                @Override
                public final void clicked(InputEvent event, float x, float y) {
                    FailPanel.this.hide();
                    GameOutcome.this.questPending = true;
                    GameOutcome.this.pausePanel.hide();
                    GameOutcome.this.boardGroup.setScale(1);
                    GameOutcome.this.boardGroup.getColor().a = 1;
                    GameOutcome.this.showQuestIfNeeded();
                }
            });
            replayButton.setPosition(app.scaleX(260), app.scaleY(-10));
            panel.addActor(titleImage);
            panel.addActor(rip);
            messageLabel = new ScaledLabel("p", new Label.LabelStyle(font, new Color(0.5803922f, 0.10980392f, 0.015686275f, 1.0f)));
            messageLabel.setWidth(panel.getWidth() - app.scaleX(20));
            messageLabel.setAlignment(Align.center);
            messageLabel.setScale(app.scale(0.6f));
            messageLabel.setX(app.scaleX(-10));
            panel.addActor(messageLabel);
            addActor(panel);
            hide();
        }

        /**
         * Shows the given message and slides the panel down over 0.3 s until its top meets the
         * stage's top. boardRunning is cleared here as well as in endLevel.
         */
        public final void show(String message) {
            background.getColor().a = 1;
            app.showAds();
            app.soundManager.playSound(SoundManager.SoundId.Fail);
            setVisible(true);
            boardRunning = false;
            messageLabel.setText(message);
            messageLabel.setY(app.scaleY(140));
            panel.clearActions();
            panel.addAction(Actions.moveTo(panel.getX(), boardStage.getHeight() - panel.getHeight(), 0.3f, Interpolation.fade));
        }

        /**
         * Parks the panel at the stage's top edge so the next show slides it in again.
         */
        public final void hide() {
            setVisible(false);
            panel.setY(boardStage.getHeight());
            app.hideAds();
        }
    }

    /**
     * Base for HUD widgets: an image with a label, starting just above the stage's top edge with
     * its origin at the centre for scaling.
     */
    class HudItem extends Group {
        protected ScaledLabel label;

        @Override
        public Actor hit(float x, float y, boolean touchable) {
            return super.hit(x, y, touchable) == null ? null : this;
        }

        public HudItem(TextureAtlas atlas, String imageName) {
            TextureRegion region = atlas.findRegion(imageName);
            TaggedImage image = new TaggedImage(region);
            setSize(image.getWidth(), image.getHeight());
            setOrigin(getWidth() / 2, getHeight() / 2);
            addActor(image);
            setY(boardStage.getHeight());
            label = new ScaledLabel("0", new Label.LabelStyle(font, Color.WHITE));
            label.setScale(app.scale(0.8f));
            addActor(label);
        }

        /**
         * Moves the item down over 0.5 s until its top meets the stage's top; slideOut moves it
         * back above in 0.3 s.
         */
        public void slideIn() {
            clearActions();
            addAction(Actions.moveTo(getX(), boardStage.getHeight() - getHeight(), 0.5f, Interpolation.fade));
        }

        public void slideOut() {
            clearActions();
            addAction(Actions.moveTo(getX(), boardStage.getHeight(), 0.3f, Interpolation.fade));
        }
    }

    /**
     * Creates the screen on the first call and returns the same instance afterwards.
     */
    public static GameOutcome getInstance() {
        if (instance == null) {
            instance = new GameOutcome();
        }
        return instance;
    }

    /**
     * HUD item at the left edge that shows the level name.
     */
    final class LevelHud extends HudItem {
        public LevelHud(TextureAtlas atlas, String imageName) {
            super(atlas, imageName);
            setX(app.scaleX(5));
            label.setPosition(app.scaleX(114), app.scaleY(20));
            label.setColor(0.5803922f, 0.10980392f, 0.015686275f, 1.0f);
        }

        public final void setText(String text) {
            label.setText(text);
            label.setY(app.scaleY(28));
        }
    }

    /**
     * Side panel with resume, replay and level-select buttons and music and sound toggles; onBack
     * checks paused to decide whether to resume.
     */
    final class PausePanel extends Group {
        private boolean paused = false;
        ToggleImage musicToggle;
        ToggleImage soundToggle;

        public PausePanel(TextureAtlas atlas) {
            TaggedImage image = new TaggedImage(atlas.findRegion("bg_pause"));
            PressScaleListener buttonPress = new PressScaleListener();
            addActor(image);
            TaggedImage playButton = new TaggedImage(atlas.findRegion("btn_play"));
            playButton.addListener(buttonPress);
            addActor(playButton);
            // The panel is widened by half the play button. The button is placed at the image's
            // right edge minus half its width, so it overhangs the image yet still lies within the
            // group's bounds.
            setSize(image.getWidth() + playButton.getWidth() / 2, image.getHeight());
            playButton.setPosition(image.getWidth() - playButton.getWidth() / 2, app.scaleY(500));
            playButton.addListener(soundClickListener);
            playButton.addListener(new ClickListener() {
                @Override
                public final void clicked(InputEvent event, float x, float y) {
                    GameOutcome.this.resumeGame();
                }
            });
            TaggedImage replayButton = new TaggedImage(atlas.findRegion("btn_replay"));
            replayButton.addListener(buttonPress);
            replayButton.setPosition((image.getWidth() - replayButton.getWidth()) / 2, app.scaleY(400));
            replayButton.addListener(soundClickListener);
            replayButton.addListener(new ClickListener() {
                @Override
                public final void clicked(InputEvent event, float x, float y) {
                    GameOutcome.this.questPending = true;
                    GameOutcome.this.pausePanel.hide();
                    GameOutcome.this.boardGroup.setScale(1);
                    GameOutcome.this.boardGroup.getColor().a = 1;
                    GameOutcome.this.showQuestIfNeeded();
                }
            });
            addActor(replayButton);
            TaggedImage levelSelectButton = new TaggedImage(atlas.findRegion("btn_levels"));
            levelSelectButton.setPosition((image.getWidth() - levelSelectButton.getWidth()) / 2, app.scaleY(270));
            levelSelectButton.addListener(buttonPress);
            levelSelectButton.addListener(soundClickListener);
            levelSelectButton.addListener(new ClickListener() {
                @Override
                public final void clicked(InputEvent event, float x, float y) {
                    GameOutcome.this.returnToLevelSelect();
                }
            });
            addActor(levelSelectButton);
            TextureRegion region = atlas.findRegion("toggle_music");
            // The toggle image holds two states side by side; splitting the region into two halves
            // of its width gives ToggleImage its two images.
            TextureRegion[][] regions = region.split(region.getRegionWidth() / 2, region.getRegionHeight());
            musicToggle = new ToggleImage(regions[0][0], regions[0][1]);
            musicToggle.addListener(buttonPress);
            musicToggle.addListener(new ClickListener() {
                @Override
                public final void clicked(InputEvent event, float x, float y) {
                    // The music setting follows the toggle's new state, and music restarts when it
                    // is turned back on.
                    GameOutcome.this.app.soundManager.setMusicOn(PausePanel.this.musicToggle.isOn());
                    if (PausePanel.this.musicToggle.isOn()) {
                        GameOutcome.this.app.soundManager.playMusic(SoundManager.MusicId.Bg);
                    }
                }
            });
            musicToggle.addListener(soundClickListener);
            addActor(musicToggle);
            musicToggle.setPosition(replayButton.getX(), app.scaleY(160));
            region = atlas.findRegion("toggle_sound");
            regions = region.split(region.getRegionWidth() / 2, region.getRegionHeight());
            soundToggle = new ToggleImage(regions[0][0], regions[0][1]);
            soundToggle.addListener(buttonPress);
            soundToggle.addListener(new ClickListener() {
                @Override
                public final void clicked(InputEvent event, float x, float y) {
                    GameOutcome.this.app.soundManager.setSoundOn(PausePanel.this.soundToggle.isOn());
                }
            });
            soundToggle.addListener(soundClickListener);
            addActor(soundToggle);
            soundToggle.setPosition(replayButton.getX(), app.scaleY(50));
            // Starts one width left of the stage, out of view.
            setPosition(-getWidth(), 0);
        }

        /**
         * Slides in over 0.3 s, syncs both toggles with the current sound settings and slides the
         * HUD out. It also calls app.holdGame and brings the background to full opacity.
         */
        public final void show() {
            clearActions();
            addAction(Actions.moveTo(0.0f, 0.0f, 0.3f));
            soundToggle.setOn(GameOutcome.this.app.soundManager.isSoundOn());
            musicToggle.setOn(GameOutcome.this.app.soundManager.isMusicOn());
            levelHud.slideOut();
            scoreHud.slideOut();
            timeHud.slideOut();
            hintButton.slideOut();
            swapButton.slideOut();
            GameOutcome.this.app.holdGame();
            GameOutcome.this.app.showAds();
            paused = true;
            background.clearActions();
            background.addAction(Actions.alpha(1, 0.3f));
        }

        /**
         * Reverses show: it calls app.releaseGame, slides the panel back off the left edge and the
         * HUD in, clears paused and fades the background to dimmedAlpha. It does not restart play;
         * resumeGame does that.
         */
        public final void hide() {
            GameOutcome.this.app.releaseGame();
            GameOutcome.this.app.hideAds();
            clearActions();
            addAction(Actions.moveTo(-getWidth(), 0, 0.3f));
            levelHud.slideIn();
            scoreHud.slideIn();
            timeHud.slideIn();
            hintButton.slideIn();
            swapButton.slideIn();
            paused = false;
            background.clearActions();
            background.addAction(Actions.alpha(dimmedAlpha, 0.3f));
        }
    }

    /**
     * Panel that states the level's goal and, on dismissal, builds the board and starts play.
     */
    final class QuestPanel extends Group {
        Group panel;
        private ScaledLabel questLabel;

        public QuestPanel(TextureAtlas atlas) {
            TaggedImage shadow = new TaggedImage(atlas.findRegion("shadow"));
            shadow.setFillParent(true);
            setSize(boardStage.getWidth(), boardStage.getHeight());
            addActor(shadow);
            panel = new Group();
            TaggedImage image = new TaggedImage(atlas.findRegion("bg_quest"));
            panel.addActor(image);
            panel.setSize(image.getWidth(), image.getHeight());
            panel.setX((boardStage.getWidth() - panel.getWidth()) / 2.0f);
            panel.setY(boardStage.getHeight());
            TaggedImage okButton = new TaggedImage(atlas.findRegion("btn_ok"));
            okButton.addListener(pressListener);
            okButton.setPosition((panel.getWidth() - okButton.getWidth()) / 2, app.scaleY(-10));
            panel.addActor(okButton);
            okButton.addListener(soundClickListener);
            okButton.addListener(new ClickListener() {
                @Override
                public final void clicked(InputEvent event, float x, float y) {
                    QuestPanel.this.dismiss();
                }
            });
            TaggedImage titleImage = new TaggedImage(atlas.findRegion("quest_title"));
            titleImage.setPosition((panel.getWidth() - titleImage.getWidth()) / 2, app.scaleY(330));
            panel.addActor(titleImage);
            questLabel = new ScaledLabel("p", new Label.LabelStyle(font, new Color(0.5803922f, 0.10980392f, 0.015686275f, 1.0f)));
            questLabel.setScale(app.scale(0.7f));
            panel.addActor(questLabel);
            addActor(panel);
            setVisible(false);
        }

        /**
         * Resets the per-level counters from the level and refreshes the HUD. It also clears any
         * old tiles from the board group and slides the panel to the vertical centre of the stage.
         */
        public final void show() {
            setVisible(true);
            if (GameOutcome.this.level.getGoalType() == 1) {
                questLabel.setText("Level " + GameOutcome.this.level.getName() + ":\n\nEmpty the board\n\nTarget Score: " + GameOutcome.this.level.getTargetScore());
            } else {
                questLabel.setText("Level " + GameOutcome.this.level.getName() + ":\n\nTarget Score: " + GameOutcome.this.level.getTargetScore());
            }
            questLabel.setPosition((panel.getWidth() - questLabel.getPrefWidth()) / 2, app.scaleY(220));
            GameOutcome.this.swapsLeft = GameOutcome.this.level.getSwaps();
            GameOutcome.this.hintsLeft = GameOutcome.this.level.getHints();
            GameOutcome.this.timeLeft = GameOutcome.this.level.getTimeLimit();
            GameOutcome.this.timeHud.setTime(GameOutcome.this.timeLeft);
            GameOutcome.this.swapButton.setCount(GameOutcome.this.swapsLeft);
            GameOutcome.this.hintButton.setCount(GameOutcome.this.hintsLeft);
            GameOutcome.this.levelHud.setText(GameOutcome.this.level.getName());
            GameOutcome.this.scoreHud.setScore(0);
            GameOutcome.this.boardGroup.clear();
            panel.clearActions();
            app.showAds();
            panel.addAction(Actions.moveTo(panel.getX(), (boardStage.getHeight() - panel.getHeight()) / 2, 0.3f, Interpolation.fade));
            // A replay's pausePanel.hide has queued a fade to dimmedAlpha, which would override
            // this.
            background.clearActions();
            background.getColor().a = 1;
        }

        /**
         * The board is built in an action that runs after the panel has slid away, so play starts
         * only once the panel is out of view. Returning true ends that action after one run.
         */
        public final void dismiss() {
            GameOutcome.this.app.hideAds();
            panel.clearActions();
            panel.addAction(Actions.sequence(Actions.moveTo(panel.getX(), boardStage.getHeight(), 0.3f, Interpolation.fade), new Action() {
                @Override
                public final boolean act(float delta) {
                    background.getColor().a = dimmedAlpha;
                    setVisible(false);
                    int width = GameOutcome.this.level.getBoardWidth();
                    int height = GameOutcome.this.level.getBoardHeight();
                    int[][] overlay = GameOutcome.this.level.getOverlay();
                    // An empty overlay array gives a plain board of the level's size; otherwise
                    // the overlay is passed to the board.
                    FlowBoard board = overlay.length == 0 ? new FlowBoard(width, height) : new FlowBoard(width, height, overlay);
                    int[] pairIndices = new int[GameOutcome.this.level.getPairCount()];
                    Array<Integer> shapeList = new Array<>();
                    for (int i = 0; i < tileRegions.size; i++) {
                        shapeList.add(i);
                    }
                    // Pick distinct random tile images for the pairs
                    for (int i = 0; i < pairIndices.length; i++) {
                        // Each pick is removed from shapeList, so getPairCount must not exceed
                        // tileRegions.size; once the list is empty, nextInt(0) throws.
                        int index = GameOutcome.this.random.nextInt(shapeList.size);
                        pairIndices[i] = shapeList.get(index);
                        shapeList.removeIndex(index);
                    }
                    board.initPairs(pairIndices, GameOutcome.this.level.isRotatable());
                    boardStage.setBoard(board);
                    questPending = false;
                    // removePair in touchDown reads this, and no tile can be matched before
                    // boardRunning is set.
                    pathShape = GameOutcome.this.level.getRule();
                    boardRunning = true;
                    return true;
                }
            }));
        }
    }

    /**
     * HUD item placed 5 scaled units from the right edge. It shows 1000 until the first setScore
     * call from QuestPanel.show.
     */
    final class ScoreHud extends HudItem {
        public ScoreHud(TextureAtlas atlas, String imageName) {
            super(atlas, imageName);
            setX(boardStage.getWidth() - getWidth() - app.scaleX(5));
            label.setPosition(app.scaleX(140), app.scaleY(20));
            setScore(1000);
        }

        public final void setScore(int score) {
            label.setText(score + "");
            label.setY(app.scaleY(28));
        }
    }

    /**
     * HUD clock in minutes and seconds. It must be built after levelHud and scoreHud, as the
     * constructor does, because it centres itself in the gap between them.
     */
    final class TimeHud extends HudItem {
        int minutes;
        int seconds;

        public TimeHud(TextureAtlas atlas, String imageName) {
            super(atlas, imageName);
            float levelRight = levelHud.getRight();
            // The left margin is half the free space. With levelHud ending at 200, scoreHud
            // starting at 500 and a width of 100, the clock goes at 200 + (500 - 200 - 100) / 2 =
            // 300.
            float w = (scoreHud.getX() - levelHud.getRight() - getWidth()) / 2;
            setX(levelRight + w);
            label.setPosition(app.scaleX(90), app.scaleY(20));
            label.setColor(0.2901961f, 0.40392157f, 0.38039216f, 1.0f);
            // Shows 10:15 until QuestPanel.show sets the level's time limit.
            setTime(615.0f);
        }

        /**
         * Rounds to whole seconds before splitting, so 65.4 s shows 1:05 and 9.6 s shows 0:10;
         * single-digit seconds get a leading zero.
         */
        public final void setTime(float time) {
            seconds = MathUtils.round(time);
            minutes = seconds / 60;
            seconds = seconds % 60;
            label.setText(minutes + ":" + (seconds < 10 ? "0" + seconds : "" + seconds));
            label.setY(app.scaleY(28));
        }
    }

    /**
     * Level-complete panel with time bonus, total and best score lines and three star slots;
     * earned stars animate in once the panel has landed.
     */
    final class WinPanel extends Group {
        ParticleEffectPool starPool;
        Group panel;
        private ScaledLabel timeBonusLabel;
        private ScaledLabel totalScoreLabel;
        private ScaledLabel bestScoreLabel;
        private TaggedImage[] stars;

        public WinPanel(TextureAtlas atlas) {
            ParticleEffect particleEffect = new ParticleEffect();
            particleEffect.load(new ResolutionResolver(app.resolver).resolve("images/stars.p"), atlas);
            // Star burst effects, 3 preallocated and at most 9 kept free, one per earned star.
            starPool = new ParticleEffectPool(particleEffect, 3, 9);
            TaggedImage shadow = new TaggedImage(atlas.findRegion("shadow"));
            shadow.setFillParent(true);
            setSize(boardStage.getWidth(), boardStage.getHeight());
            addActor(shadow);
            panel = new Group();
            TaggedImage image = new TaggedImage(atlas.findRegion("bg_gameover"));
            panel.addActor(image);
            panel.setSize(image.getWidth(), image.getHeight());
            panel.setX((boardStage.getWidth() - panel.getWidth()) / 2.0f);
            TaggedImage titleImage = new TaggedImage(atlas.findRegion("level_completed_title"));
            titleImage.setPosition(app.scaleX(34), app.scaleY(438));
            TaggedImage levelsButton = new TaggedImage(atlas.findRegion("btn_levels_small"));
            levelsButton.addListener(pressListener);
            panel.addActor(levelsButton);
            levelsButton.addListener(soundClickListener);
            levelsButton.addListener(new ClickListener() {
                @Override
                public final void clicked(InputEvent event, float x, float y) {
                    GameOutcome.this.returnToLevelSelect();
                }
            });
            levelsButton.setPosition(app.scaleX(20), app.scaleY(40));
            TaggedImage replayButton = new TaggedImage(atlas.findRegion("btn_replay_small"));
            replayButton.addListener(pressListener);
            panel.addActor(replayButton);
            replayButton.addListener(soundClickListener);
            replayButton.addListener(new ClickListener() {
                @Override
                public final void clicked(InputEvent event, float x, float y) {
                    WinPanel.this.hide();
                    GameOutcome.this.questPending = true;
                    GameOutcome.this.pausePanel.hide();
                    GameOutcome.this.boardGroup.setScale(1);
                    GameOutcome.this.boardGroup.getColor().a = 1;
                    GameOutcome.this.showQuestIfNeeded();
                }
            });
            replayButton.setPosition(app.scaleX(160), app.scaleY(40));
            TaggedImage nextButton = new TaggedImage(atlas.findRegion("btn_next"));
            nextButton.addListener(pressListener);
            panel.addActor(nextButton);
            nextButton.addListener(soundClickListener);
            nextButton.addListener(new ClickListener() {
                @Override
                public final void clicked(InputEvent event, float x, float y) {
                    WinPanel.this.hide();
                    // The next level is taken from the level list at index id + 1; at id 5, for
                    // example, levels.get(6) is started with the current background.
                    int levelIndex = GameOutcome.this.level.getId();
                    // Last level of a pack of 24: go back to level selection
                    if (levelIndex % 24 == 23) {
                        GameOutcome.this.returnToLevelSelect();
                        return;
                    }
                    Array<LevelData> levels = GameOutcome.this.app.getLevels();
                    GameOutcome.this.startLevel(levels.get(levelIndex + 1), null);
                    GameOutcome.this.showQuestIfNeeded();
                }
            });
            nextButton.setPosition(app.scaleX(300), app.scaleY(40));
            panel.addActor(titleImage);
            timeBonusLabel = new ScaledLabel("p", new Label.LabelStyle(font, new Color(0.5803922f, 0.10980392f, 0.015686275f, 1.0f)));
            timeBonusLabel.setWidth(panel.getWidth() - app.scaleX(20));
            timeBonusLabel.setPosition(app.scaleX(90), app.scaleY(250));
            timeBonusLabel.setScale(app.scale(0.6f));
            panel.addActor(timeBonusLabel);
            totalScoreLabel = new ScaledLabel("p", new Label.LabelStyle(font, new Color(0.5803922f, 0.10980392f, 0.015686275f, 1.0f)));
            totalScoreLabel.setWidth(panel.getWidth() - app.scaleX(20));
            totalScoreLabel.setPosition(app.scaleX(90), app.scaleY(210));
            totalScoreLabel.setScale(app.scale(0.6f));
            panel.addActor(totalScoreLabel);
            bestScoreLabel = new ScaledLabel("p", new Label.LabelStyle(font, new Color(0.5803922f, 0.10980392f, 0.015686275f, 1.0f)));
            bestScoreLabel.setWidth(panel.getWidth() - app.scaleX(20));
            bestScoreLabel.setPosition(app.scaleX(90), app.scaleY(160));
            bestScoreLabel.setScale(app.scale(0.6f));
            panel.addActor(bestScoreLabel);
            stars = new TaggedImage[3];
            // Each slot's height and its horizontal offset from the panel centre. Slot 0, for
            // example, sits 160 scaled units left of centre at height 320.
            float[] starY = new float[]{320, 320, 320};
            float[] starX = new float[]{-160, -30, 100};
            float[] rotations = new float[]{0, 0, 0};
            Array<TextureAtlas.AtlasRegion> regions = atlas.findRegions("stars");
            int i = 0;
            while (i < stars.length) {
                // Region 3 is drawn first in each slot, so the star regions 0 to 2 sit on top of
                // it.
                TaggedImage back = new TaggedImage(regions.get(3));
                back.setRotation(rotations[i]);
                back.setPosition(app.scaleX(starX[i]) + panel.getWidth() / 2 - back.getWidth() / 2, app.scaleY(starY[i]) - back.getHeight() / 2);
                panel.addActor(back);
                i++;
            }
            for (i = 0; i < stars.length; i++) {
                stars[i] = new TaggedImage(regions.get(i));
                stars[i].setRotation(rotations[i]);
                stars[i].setPosition(app.scaleX(starX[i]) + panel.getWidth() / 2 - stars[i].getWidth() / 2, app.scaleY(starY[i]) - stars[i].getHeight() / 2);
                panel.addActor(stars[i]);
            }
            addActor(panel);
            hide();
        }

        /**
         * Shows starCount stars. bestScore is the previous best, so on a first win it is 0: the
         * best line is blanked and the other two lines move down.
         */
        public final void show(int timeBonus, int totalScore, int bestScore, int starCount) {
            GameOutcome.this.background.getColor().a = 1;
            app.soundManager.playSound(SoundManager.SoundId.Win);
            app.showAds();
            setVisible(true);
            boardRunning = false;
            timeBonusLabel.setText("Time bonus: " + timeBonus);
            totalScoreLabel.setText("Total score: " + totalScore);
            if (bestScore > 0) {
                bestScoreLabel.setText("Best score: " + bestScore);
                bestScoreLabel.setY(app.scaleY(160));
                timeBonusLabel.setY(app.scaleY(240));
                totalScoreLabel.setY(app.scaleY(200));
            } else {
                bestScoreLabel.setText("");
                timeBonusLabel.setY(app.scaleY(220));
                totalScoreLabel.setY(app.scaleY(170));
            }
            panel.clearActions();
            panel.addAction(Actions.sequence(Actions.moveTo(panel.getX(), boardStage.getHeight() - panel.getHeight(), 0.3f, Interpolation.fade), new Action() {
                @Override
                public final boolean act(float delta) {
                    Timeline timeline = Timeline.createSequence().beginParallel();
                    for (int i = 0; i < stars.length; i++) {
                        if (i < starCount) {
                            stars[i].setVisible(true);
                            // Starting values for the tween are alpha 0 and triple size, and the
                            // delay of i * 0.2 s staggers the stars.
                            stars[i].getColor().a = 0;
                            stars[i].setScale(3);
                            // Each earned star shrinks and fades in, one after another
                            timeline.push(Timeline.createSequence().beginParallel().push(Tween.to(stars[i], ActorAccessor.scale, 0.5f).target(1.0f, 1.0f)).push(Tween.to(stars[i], ActorAccessor.alpha, 0.5f).target(1.0f)).end().setUserData(stars[i]).setCallback(new TweenCallback() {
                                @Override
                                public final void onEvent(int type, BaseTween<?> source) {
                                    // On completion it plays the combo sound and starts a star
                                    // burst at the centre of the star that the timeline's user
                                    // data identifies.
                                    if (type == TweenCallback.COMPLETE) {
                                        GameOutcome.this.app.soundManager.playSound(SoundManager.SoundId.Combo);
                                        ParticleEffectPool.PooledEffect effect = starPool.obtain();
                                        ParticleGroupActor actor = new ParticleGroupActor(effect);
                                        TaggedImage target = (TaggedImage) source.getUserData();
                                        actor.setPosition(target.getX() + target.getOriginX(), target.getOriginY() + target.getY());
                                        panel.addActor(actor);
                                    }
                                }
                            }).delay(i * 0.2f));
                        } else {
                            stars[i].setVisible(false);
                        }
                    }
                    // The timeline runs on app.tweenManager, so it advances only as that manager
                    // is updated.
                    timeline.end().start(GameOutcome.this.app.tweenManager);
                    return true;
                }
            }));
        }

        /**
         * Hides the ads and the group, and parks the panel at the stage's top edge so the next
         * show slides it in again.
         */
        public final void hide() {
            app.hideAds();
            setVisible(false);
            panel.setY(boardStage.getHeight());
        }
    }
}
