/*
 * Builds and runs the main menu as a lazily created single instance, with a header group holding
 * the play and continue buttons, sound toggles, a row of side buttons, an animated mascot and a
 * how-to-play overlay. The constructor reads several atlases straight from the asset store, so it
 * may only run after they are loaded, which PreloadScreen arranges before it first calls
 * getInstance. Starting or resuming a level may need a chapter atlas. In that case the click
 * queues the atlas, stores the start as pendingAction and sets loadPending, and render runs that
 * action once loading finishes.
 */
package app.game;

import aurelienribon.tweenengine.Timeline;
import aurelienribon.tweenengine.Tween;

import app.assets.GameApp;
import app.assets.SoundManager.MusicId;
import app.model.LevelData;
import app.ui.LoadingOverlay;
import app.ui.PressScaleListener;
import app.ui.PressableImage;
import app.ui.SoundClickListener;
import app.ui.TaggedImage;
import app.ui.ToggleImage;

import com.badlogic.gdx.graphics.g2d.TextureAtlas;
import com.badlogic.gdx.graphics.g2d.TextureRegion;
import com.badlogic.gdx.math.Interpolation;
import com.badlogic.gdx.math.MathUtils;
import com.badlogic.gdx.scenes.scene2d.Action;
import com.badlogic.gdx.scenes.scene2d.Group;
import com.badlogic.gdx.scenes.scene2d.InputEvent;
import com.badlogic.gdx.scenes.scene2d.Stage;
import com.badlogic.gdx.scenes.scene2d.actions.Actions;
import com.badlogic.gdx.scenes.scene2d.utils.ClickListener;
import com.badlogic.gdx.scenes.scene2d.utils.TextureRegionDrawable;
import com.badlogic.gdx.utils.Array;
import com.badlogic.gdx.utils.Json;

public final class MainMenuScreen extends BaseScreen {
	/**
	 * Set on first getInstance and never cleared within this class, so the same stage and actors
	 * are reused each time the menu is shown.
	 */
	public static MainMenuScreen instance = null;
	private Stage menuStage;
	PressScaleListener buttonListener;
	SoundClickListener clickSoundListener;
	ToggleImage musicToggle;
	ToggleImage soundToggle;
	HowToPlayPanel howToPlayPanel;
	private LoadingOverlay loadingOverlay;
	/**
	 * Work to run once a queued chapter atlas has loaded; render runs it when loadPending is set
	 * and the asset update reports completion.
	 */
	private Runnable pendingAction;
	private boolean loadPending;
	/**
	 * False until the first render after each show, which then calls onFirstFrame once.
	 */
	private boolean initialized;
	private TextureAtlas backgroundAtlas;
	private Group buttonGroup;

	public static MainMenuScreen getInstance() {
		if (instance == null) {
			instance = new MainMenuScreen();
		}
		return instance;
	}

	private MainMenuScreen() {
		this.pendingAction = null;
		this.loadPending = false;
		this.loadingOverlay = null;
		this.buttonListener = new PressScaleListener();
		this.menuStage = new Stage(this.app.viewport, this.app.batch) {
		};
		this.clickSoundListener = new SoundClickListener(this.app);
		this.backgroundAtlas = this.app.assets.get("images/backgrounds.pack", TextureAtlas.class);
		final TaggedImage background = new TaggedImage(this.backgroundAtlas.findRegion("menu"));
		background.setFillParent(true);
		this.menuStage.addActor(background);
		final TextureAtlas atlas = this.app.assets.get("images/ui.pack", TextureAtlas.class);
		this.loadingOverlay = new LoadingOverlay(atlas);
		this.buttonGroup = new Group();
		this.menuStage.addActor(this.buttonGroup);
		final TaggedImage header = new TaggedImage(atlas.findRegion("bang_go_home"));
		this.buttonGroup.addActor(header);
		this.buttonGroup.setSize(header.getWidth(), header.getHeight());
		// The header group is placed at scaled x 400 with its top flush with the stage top; show
		// later replaces this with its own start position.
		this.buttonGroup.setPosition(this.app.scaleX(400.0f), this.menuStage.getHeight() - this.buttonGroup.getHeight());
		final TextureRegion playUp = atlas.findRegion("btn_play2");
		final TextureRegion playDown = atlas.findRegion("btn_play2_press");
		final PressableImage playButton = new PressableImage(playUp, playDown);
		playButton.addListener(this.buttonListener);
		this.buttonGroup.addActor(playButton);
		// Buttons are children of buttonGroup, so these coordinates are relative to the group's
		// lower-left corner.
		playButton.setPosition(this.app.scaleX(100.0f), this.app.scaleY(170.0f));
		playButton.setTag("btn_play: ");
		playButton.addListener(this.clickSoundListener);
		playButton.addListener(new ClickListener() {
			@Override
			public final void clicked(final InputEvent event, final float x, final float y) {
				// Clearing first stops the drop-in animation started in show, so it cannot
				// override the slide-out to the top.
				MainMenuScreen.this.buttonGroup.clearActions();
				MainMenuScreen.this.buttonGroup.addAction(Actions.moveTo(MainMenuScreen.this.app.scaleX(450.0f), MainMenuScreen.this.menuStage.getHeight(), 0.5f));
				MainMenuScreen.this.app.transitionTo(LevelSelectScreen.getInstance(), new TransitionFactory() {
					@Override
					public final Timeline createTransition(final Group current, final float currentWidth, final Group next, final float nextWidth) {
						// The incoming group starts fully transparent, and both groups fade over
						// 0.75 s in parallel, giving a crossfade.
						next.getColor().a = 0.0f;
						return Timeline.createSequence().beginParallel().push(Tween.to(current, ActorAccessor.alpha, 0.75f).target(0.0f)).push(Tween.to(next, ActorAccessor.alpha, 0.75f).target(1.0f)).end();
					}
				});
			}
		});
		final TextureRegion maraUp = atlas.findRegion("btn_mara");
		final TextureRegion maraDown = atlas.findRegion("btn_mara_press");
		final PressableImage maraButton = new PressableImage(maraUp, maraDown);
		maraButton.addListener(this.buttonListener);
		this.buttonGroup.addActor(maraButton);
		maraButton.setPosition(this.app.scaleX(90.0f), this.app.scaleY(40.0f));
		maraButton.setTag("btn_mara:");
		maraButton.addListener(this.clickSoundListener);
		maraButton.addListener(new ClickListener() {
			@Override
			public final void clicked(final InputEvent event, final float x, final float y) {
				// A saved level string means continue that level; null means start from the first
				// level.
				final String savedLevel = GameApp.getSavedLevel();
				if (savedLevel == null) {
					MainMenuScreen.this.pendingAction = new Runnable() {
						@Override
						public final void run() {
							MainMenuScreen.this.buttonGroup.clearActions();
							MainMenuScreen.this.buttonGroup.addAction(Actions.moveTo(0.0f, MainMenuScreen.this.menuStage.getHeight(), 0.5f));
							MainMenuScreen.this.loadingOverlay.hide();
							// The first entry of the level list starts with score 0 on the chapter
							// 0 atlas, the same atlas this click loads.
							final LevelData firstLevel = MainMenuScreen.this.app.getLevels().get(0);
							MainMenuScreen.this.app.transitionTo(GameScreen.getInstance().startLevelWithScore(firstLevel, "images/chapter0.pack", 0), new TransitionFactory() {
								@Override
								public final Timeline createTransition(final Group current, final float currentWidth, final Group next, final float nextWidth) {
									next.getColor().a = 0.5f;
									// The incoming group starts half transparent and shifted right
									// by nextWidth.
									next.setX(nextWidth);
									// In parallel over 0.75 s, the outgoing group dims to half
									// alpha and slides left by its own width while the incoming
									// one slides from x = nextWidth to 0, so the new screen pushes
									// the menu out.
									return Timeline.createSequence().beginParallel().push(Tween.to(current, ActorAccessor.alpha, 0.75f).target(0.5f)).push(Tween.to(next, ActorAccessor.alpha, 0.75f).target(1.0f)).push(Tween.to(next, ActorAccessor.xy, 0.75f).target(0.0f, 0.0f)).push(Tween.to(current, ActorAccessor.xy, 0.75f).target(-currentWidth, 0.0f)).end();
								}
							});
						}
					};
					// If the atlas is already loaded the action runs at once; otherwise the
					// overlay is shown and render finishes the start when loading completes.
					if (!MainMenuScreen.this.app.assets.isLoaded("images/chapter0.pack")) {
						MainMenuScreen.this.app.assets.load("images/chapter0.pack", TextureAtlas.class);
						MainMenuScreen.this.loadingOverlay.show(MainMenuScreen.this.menuStage);
						MainMenuScreen.this.loadPending = true;
					}
					else {
						MainMenuScreen.this.pendingAction.run();
					}
				}
				else {
					final LevelData level = new Json().fromJson(LevelData.class, savedLevel);
					if (level != null) {
						// Levels map to chapters of 24 by integer division: id 50 gives 50 / 24 =
						// 2, so images/chapter2.pack, and ids 0 to 23 use chapter 0.
						final String atlasName = "images/chapter" + level.getId() / 24 + ".pack";
						MainMenuScreen.this.pendingAction = new Runnable() {
							@Override
							public final void run() {
								// Unlike the new-game path, this does not slide buttonGroup away
								// before transitioning.
								MainMenuScreen.this.loadingOverlay.hide();
								MainMenuScreen.this.app.transitionTo(GameScreen.getInstance().resumeLevel(level, atlasName), new TransitionFactory() {
									@Override
									public final Timeline createTransition(final Group current, final float currentWidth, final Group next, final float nextWidth) {
										next.getColor().a = 0.5f;
										next.setX(nextWidth);
										return Timeline.createSequence().beginParallel().push(Tween.to(current, ActorAccessor.alpha, 0.75f).target(0.5f)).push(Tween.to(next, ActorAccessor.alpha, 0.75f).target(1.0f)).push(Tween.to(next, ActorAccessor.xy, 0.75f).target(0.0f, 0.0f)).push(Tween.to(current, ActorAccessor.xy, 0.75f).target(-currentWidth, 0.0f)).end();
									}
								});
							}
						};
						if (!MainMenuScreen.this.app.assets.isLoaded(atlasName)) {
							MainMenuScreen.this.app.assets.load(atlasName, TextureAtlas.class);
							MainMenuScreen.this.loadingOverlay.show(MainMenuScreen.this.menuStage);
							MainMenuScreen.this.loadPending = true;
						}
						else {
							MainMenuScreen.this.pendingAction.run();
						}
					}
					else {
						// If the saved string yields no level, no game is started; the click
						// passes null to saveLevel instead, which clears the save.
						GameApp.saveLevel(null);
					}
				}
			}
		});
		final TextureRegion musicRegion = atlas.findRegion("toggle_music_small");
		// The region holds both toggle states side by side, and splitting at half the width gives
		// one row of two cells: a 120-pixel region yields two 60-pixel frames, [0][0] and [0][1].
		final TextureRegion[][] musicRegions = musicRegion.split(musicRegion.getRegionWidth() / 2, musicRegion.getRegionHeight());
		this.musicToggle = new ToggleImage(musicRegions[0][0], musicRegions[0][1]);
		this.musicToggle.addListener(this.buttonListener);
		this.musicToggle.addListener(new ClickListener() {
			@Override
			public final void clicked(final InputEvent event, final float x, final float y) {
				// Stores the toggle's state as the music setting and starts background music only
				// when the toggle reads on.
				MainMenuScreen.this.app.soundManager.setMusicOn(MainMenuScreen.this.musicToggle.isOn());
				if (MainMenuScreen.this.musicToggle.isOn()) {
					MainMenuScreen.this.app.soundManager.playMusic(MusicId.Bg);
				}
			}
		});
		this.musicToggle.addListener(this.clickSoundListener);
		this.musicToggle.setPosition(this.app.scaleX(10.0f), this.app.scaleY(10.0f));
		this.menuStage.addActor(this.musicToggle);
		this.musicToggle.setTag("music: ");
		final TextureRegion soundRegion = atlas.findRegion("toggle_sound_small");
		final TextureRegion[][] soundRegions = soundRegion.split(soundRegion.getRegionWidth() / 2, soundRegion.getRegionHeight());
		this.soundToggle = new ToggleImage(soundRegions[0][0], soundRegions[0][1]);
		this.soundToggle.addListener(this.buttonListener);
		this.soundToggle.setPosition(this.app.scaleX(80.0f), this.app.scaleY(10.0f));
		this.soundToggle.setTag("sound:");
		this.soundToggle.addListener(new ClickListener() {
			@Override
			public final void clicked(final InputEvent event, final float x, final float y) {
				MainMenuScreen.this.app.soundManager.setSoundOn(MainMenuScreen.this.soundToggle.isOn());
			}
		});
		this.soundToggle.addListener(this.clickSoundListener);
		this.menuStage.addActor(this.soundToggle);
		final TaggedImage helpButton = new TaggedImage(atlas.findRegion("btn_help"));
		helpButton.setPosition(this.app.scaleX(750.0f), this.app.scaleY(10.0f));
		helpButton.addListener(this.buttonListener);
		helpButton.setTag("btn_like: ");
		this.menuStage.addActor(helpButton);
		helpButton.addListener(this.clickSoundListener);
		helpButton.addListener(new ClickListener() {
			@Override
			public final void clicked(final InputEvent event, final float x, final float y) {
				MainMenuScreen.this.howToPlayPanel.show();
			}
		});
		final TaggedImage highScoreButton = new TaggedImage(atlas.findRegion("btn_highscore"));
		highScoreButton.setPosition(this.app.scaleX(680.0f), this.app.scaleY(10.0f));
		highScoreButton.addListener(this.buttonListener);
		highScoreButton.setTag("btn_like: ");
		this.menuStage.addActor(highScoreButton);
		highScoreButton.addListener(this.clickSoundListener);
		highScoreButton.addListener(new ClickListener() {
			@Override
			public final void clicked(final InputEvent event, final float x, final float y) {
				MainMenuScreen.this.app.showHighScores();
			}
		});
		final TaggedImage likeButton = new TaggedImage(atlas.findRegion("btn_like"));
		likeButton.setPosition(this.app.scaleX(820.0f), this.app.scaleY(10.0f));
		likeButton.addListener(this.buttonListener);
		likeButton.setTag("btn_more: ");
		this.menuStage.addActor(likeButton);
		likeButton.addListener(this.clickSoundListener);
		likeButton.addListener(new ClickListener() {
			@Override
			public final void clicked(final InputEvent event, final float x, final float y) {
				MainMenuScreen.this.app.rateApp();
			}
		});
		final TaggedImage moreGamesButton = new TaggedImage(atlas.findRegion("btn_moregames"));
		moreGamesButton.setPosition(this.app.scaleX(890.0f), this.app.scaleY(10.0f));
		moreGamesButton.addListener(this.buttonListener);
		moreGamesButton.setTag("btn_more: ");
		this.menuStage.addActor(moreGamesButton);
		moreGamesButton.addListener(this.clickSoundListener);
		moreGamesButton.addListener(new ClickListener() {
			@Override
			public final void clicked(final InputEvent event, final float x, final float y) {
				MainMenuScreen.this.app.openMoreGames();
			}
		});
		final TextureAtlas mascotAtlas = this.app.assets.get("images/pikachu.pack", TextureAtlas.class);
		// The mascot animates through every region the atlas returns under that name; see
		// FrameAnimatedImage.
		final FrameAnimatedImage mascot = new FrameAnimatedImage(mascotAtlas.findRegions("pikachu"));
		mascot.setPosition(this.app.scaleX(101.0f), this.app.scaleY(80.0f));
		this.menuStage.addActor(mascot);
		// Added last, so the overlay draws above every other menu actor and is the first to be hit
		// by touches.
		this.howToPlayPanel = new HowToPlayPanel(atlas);
		this.menuStage.addActor(this.howToPlayPanel);
	}

	@Override
	public final void render(final float delta) {
		super.render(delta);
		if (!this.initialized) {
			this.app.onFirstFrame();
			this.initialized = true;
		}
		// While a chapter atlas is queued, each frame advances loading. When update returns true,
		// the deferred start runs once and loadPending is cleared so it cannot repeat.
		if (this.loadPending && this.app.assets.update()) {
			if (this.pendingAction != null) {
				this.pendingAction.run();
			}
			this.loadPending = false;
		}
	}

	@Override
	public final void show() {
		super.show();
		this.buttonGroup.setVisible(true);
		this.buttonGroup.clearActions();
		final float x = this.app.scaleX(450.0f);
		// The resting y sits scaleY(92) above the point where the group's top meets the stage top.
		// The group starts scaleY(192) higher still and drops there over 2 s with an elastic
		// bounce.
		final float y = this.menuStage.getHeight() - this.buttonGroup.getHeight() + this.app.scaleY(92.0f);
		this.buttonGroup.setPosition(x, this.app.scaleY(192.0f) + y);
		this.buttonGroup.addAction(Actions.moveTo(x, y, 2.0f, Interpolation.elasticOut));
		// Reset so the next render calls onFirstFrame again for this showing.
		this.initialized = false;
		this.app.hideAds();
		// Toggles are synced from the sound manager on every show rather than keeping their own
		// state.
		this.soundToggle.setOn(this.app.soundManager.isSoundOn());
		this.musicToggle.setOn(this.app.soundManager.isMusicOn());
		this.app.soundManager.playMusic(MusicId.Bg);
	}

	@Override
	public final void hide() {
		super.hide();
		this.buttonGroup.setVisible(false);
	}

	@Override
	protected final void onBack() {
		super.onBack();
		// Back closes the help overlay if it is open, and exits the game only when the overlay is
		// hidden.
		if (this.howToPlayPanel.isVisible()) {
			this.howToPlayPanel.hide();
		}
		else {
			this.app.exitGame();
		}
	}

	@Override
	public final Stage getStage() {
		return this.menuStage;
	}

	/**
	 * Full-stage overlay. Its content rests at y = stage height, above the top, and show slides
	 * it to the vertical centre.
	 */
	final class HowToPlayPanel extends Group
	{
		/**
		 * The sliding part of the overlay; the full-stage shadow stays fixed while this moves.
		 */
		Group content;

		public HowToPlayPanel(final TextureAtlas atlas) {
			final TaggedImage shadow = new TaggedImage(atlas.findRegion("shadow"));
			shadow.setFillParent(true);
			this.setSize(MainMenuScreen.this.menuStage.getWidth(), MainMenuScreen.this.menuStage.getHeight());
			this.addActor(shadow);
			this.content = new Group();
			final TextureRegion panelRegion = new TextureRegion(atlas.findRegion("bg_quest"));
			// Flips a copy of the atlas region horizontally, so other users of bg_quest keep the
			// original orientation.
			panelRegion.flip(true, false);
			final TaggedImage panelImage = new TaggedImage(panelRegion);
			// The panel is stretched scaleY(80) taller than its region. The content size follows
			// it, so the centring in show uses the stretched height.
			panelImage.setHeight(panelImage.getHeight() + MainMenuScreen.this.app.scaleY(80.0f));
			this.content.addActor(panelImage);
			this.content.setSize(panelImage.getWidth(), panelImage.getHeight());
			this.content.setX((MainMenuScreen.this.menuStage.getWidth() - this.content.getWidth()) / 2.0f);
			this.content.setY(MainMenuScreen.this.menuStage.getHeight());
			final TaggedImage okButton = new TaggedImage(atlas.findRegion("btn_ok"));
			okButton.addListener(MainMenuScreen.this.buttonListener);
			// A negative y places the OK button partly below the panel's bottom edge.
			okButton.setPosition((this.content.getWidth() - okButton.getWidth()) / 2.0f, MainMenuScreen.this.app.scaleY(-10.0f));
			this.content.addActor(okButton);
			okButton.addListener(MainMenuScreen.this.clickSoundListener);
			okButton.addListener(new ClickListener() {
				@Override
				public final void clicked(final InputEvent event, final float x, final float y) {
					HowToPlayPanel.this.hide();
				}
			});
			final TaggedImage title = new TaggedImage(atlas.findRegion("how_to_play_title"));
			title.setPosition((this.content.getWidth() - title.getWidth()) / 2.0f, MainMenuScreen.this.app.scaleY(410.0f));
			this.content.addActor(title);
			final TaggedImage contentImage = new TaggedImage(atlas.findRegion("how_to_play_content"));
			contentImage.setPosition((this.content.getWidth() - contentImage.getWidth()) / 2.0f, MainMenuScreen.this.app.scaleY(120.0f));
			this.content.addActor(contentImage);
			this.addActor(this.content);
			// Stays hidden until show, with the content already resting above the stage top.
			this.setVisible(false);
		}

		public final void show() {
			this.setVisible(true);
			this.content.clearActions();
			// Slides to the vertical centre in 0.3 s with x unchanged; for a 480-high stage and
			// 400-high content, y ends at 40.
			this.content.addAction(Actions.moveTo(this.content.getX(), (MainMenuScreen.this.menuStage.getHeight() - this.content.getHeight()) / 2.0f, 0.3f, Interpolation.fade));
		}

		public final void hide() {
			this.content.clearActions();
			// Visibility is cleared only after the slide-out finishes, through a one-shot action
			// that returns true. Until then isVisible stays true, so onBack still routes to hide.
			this.content.addAction(Actions.sequence(Actions.moveTo(this.content.getX(), MainMenuScreen.this.menuStage.getHeight(), 0.3f, Interpolation.fade), new Action() {
				@Override
				public final boolean act(final float delta) {
					HowToPlayPanel.this.setVisible(false);
					return true;
				}
			}));
		}
	}

	final class FrameAnimatedImage extends TaggedImage
	{
		/**
		 * Seconds each frame stays on screen.
		 */
		final float frameDuration;
		Array<? extends TextureRegion> frames;
		float elapsed;
		int frameIndex;

		public FrameAnimatedImage(final Array<? extends TextureRegion> frames) {
			// Starts on the first frame, so frames must contain at least one region.
			super(frames.get(0));
			this.frameDuration = 0.2f;
			this.frames = frames;
			this.elapsed = 0.0f;
			this.frameIndex = 0;
		}

		// Plays the frames forward and then backward in a loop.
		@Override
		public final void act(final float delta) {
			super.act(delta);
			this.elapsed += delta;
			// Worked example with 4 frames: one cycle is 8 steps, 1.6 s at 0.2 s each. Steps 0–3
			// show frames 0–3, and steps 4–7 map through 2*size-step-1 to 3,2,1,0. So each end frame
			// is held for two steps.
			int step = MathUtils.floor(this.elapsed / this.frameDuration);
			if (step >= this.frames.size) {
				if (step <= this.frames.size * 2 - 1) {
					step = this.frames.size * 2 - step - 1;
				}
				else {
					// A step past 2*size-1 occurs when elapsed reaches a full cycle before the
					// wrap below; that tick falls back to frame 0.
					step = 0;
				}
			}
			// Subtracting one cycle keeps the leftover time: with 4 frames, elapsed 1.7 becomes
			// 0.1, and the next tick continues at step 0.
			if (this.elapsed >= this.frames.size * 2 * this.frameDuration) {
				this.elapsed -= this.frames.size * 2 * this.frameDuration;
			}
			// A new drawable is built only when the frame actually changes.
			if (this.frameIndex != step) {
				this.setDrawable(new TextureRegionDrawable(this.frames.get(step)));
				this.frameIndex = step;
			}
		}
	}
}
