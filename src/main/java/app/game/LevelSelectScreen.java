/*
 * Level selection screen with one horizontally paged chapter per "chapter" region in the
 * backgrounds atlas; the pages are scrolled by a LevelPager inside ScrollStage. The constructor
 * builds the fixed parts: backgrounds, arrows, back button, font, and tile and star textures.
 * rebuild, run on every show, refills each chapter group with its title and either a lock image or
 * a 6x4 grid of numbered tiles, chosen from each level's GameState. Clicking an unlocked tile
 * queues that chapter's texture pack when it differs from the loaded one, and render starts the
 * level once loading completes; otherwise the level starts at once.
 */
package app.game;

import aurelienribon.tweenengine.Timeline;
import aurelienribon.tweenengine.Tween;

import app.assets.ResolutionResolver;
import app.assets.SoundManager;
import app.model.GameState;
import app.model.LevelData;
import app.ui.LevelPager;
import app.ui.LoadingOverlay;
import app.ui.NumberedTile;
import app.ui.PressScaleListener;
import app.ui.ScaledLabel;
import app.ui.SoundClickListener;
import app.ui.TaggedImage;

import com.badlogic.gdx.Screen;
import com.badlogic.gdx.graphics.Color;
import com.badlogic.gdx.graphics.g2d.BitmapFont;
import com.badlogic.gdx.graphics.g2d.TextureAtlas;
import com.badlogic.gdx.graphics.g2d.TextureAtlas.AtlasRegion;
import com.badlogic.gdx.graphics.g2d.TextureRegion;
import com.badlogic.gdx.scenes.scene2d.Group;
import com.badlogic.gdx.scenes.scene2d.InputEvent;
import com.badlogic.gdx.scenes.scene2d.Stage;
import com.badlogic.gdx.scenes.scene2d.ui.Label;
import com.badlogic.gdx.scenes.scene2d.ui.Table;
import com.badlogic.gdx.scenes.scene2d.utils.ClickListener;
import com.badlogic.gdx.utils.Array;

/**
 * 关卡选择,选择一个关卡进入游戏界面
 */
public final class LevelSelectScreen extends BaseScreen {

	/**
	 * One listener instance is shared by the arrows, the back button, the lock images and the
	 * tiles.
	 */
	SoundClickListener soundListener = new SoundClickListener(app);

	/**
	 * 背景里的关卡图案
	 */
	TextureAtlas backgroundAtlas = app.assets.get("images/backgrounds.pack",
			TextureAtlas.class);

	/**
	 * ui组件
	 */
	TextureAtlas uiAtlas = app.assets.get("images/ui.pack",
			TextureAtlas.class);

	/**
	 * 每一章的内容所在的group，按章节顺序排列
	 */
	Array<Group> chapterGroups = new Array<Group>();

	/**
	 * 有几章
	 */
	int chapterCount;

	/**
	 * 关卡选择效果pager
	 */
	LevelPager levelPager;

	/**
	 * 向左翻的箭头按钮
	 */
	TaggedImage leftArrow;

	/**
	 * 向右翻的箭头
	 */
	TaggedImage rightArrow;

	/**
	 * 按下按钮时的事件处理
	 */
	PressScaleListener tilePressListener = new PressScaleListener();

	/**
	 * 箭头和返回按钮按下时的事件处理
	 */
	private PressScaleListener navPressListener = new PressScaleListener();

	/**
	 * Built in the constructor from a resolution-resolved .fnt file and the "30white" region of
	 * the ui atlas; used for chapter titles and tiles.
	 */
	private BitmapFont font;

	/**
	 * 每一页的标题
	 */
	private String[] chapterTitles = {
			"1. Are you ready?",
			"2. A lot of fun!",
			"3. Challenge your eyes!",
			"4. Make your hand faster!",
			"5. Become a master!",
	};

	/**
	 * 为true时该章节显示锁的图案
	 */
	private boolean[] chapterLocked = new boolean[chapterTitles.length];
	/**
	 * number tiles layers
	 */
	private TextureRegion levelTopRegion, levelBottomRegion;
	
	/**
	 * 数字关卡的星级图标.
	 */
	private TextureRegion starRegions[];

	/**
	 * 章节被锁住后的图案
	 */
	private TextureRegion chapterLockRegion;

	/**
	 * 评分解锁的标题图案
	 */
	private TextureRegion rateTitleRegion;

	/**
	 * number tile之间的间距.
	 */
	private float gapX, gapY;
	/**
	 * 关卡选择的舞台
	 */
	ScrollStage scrollStage = new ScrollStage();
	
	private boolean needsRebuild = false;

	public LevelSelectScreen() {
		// chapterCount follows the number of atlas regions rather than chapterTitles, and rebuild
		// indexes chapterTitles and chapterLocked by chapter, so the atlas must hold at most five
		// chapter regions.
		Array<AtlasRegion> chapters = backgroundAtlas.findRegions("chapter");
		chapterCount = chapters.size;

		Table mainTable = new Table();
		mainTable.setFillParent(true);
		scrollStage.addActor(mainTable);
		Table levelTable = new Table();
		levelPager = new LevelPager(levelTable, scrollStage);

		levelPager.init();
		mainTable.addActor(levelPager);
		levelPager.setFillParent(true);

		// chapters
		for (AtlasRegion chapter : chapters) {
			// Each page is an outer group the size of the stage, holding the background image and
			// an inner chapterGroup. The inner group's origin is centered so that ScrollStage's
			// setScale shrinks it around the middle of the page.
			Group group = new Group();
			group.setSize(scrollStage.getWidth(), scrollStage.getHeight());
			TaggedImage chapterImage = new TaggedImage(chapter);
			group.addActor(chapterImage);
			levelTable.add(group);

			Group chapterGroup = new Group();
			chapterGroup.setSize(group.getWidth(), group.getHeight());
			group.addActor(chapterGroup);
			chapterGroup.setOrigin(chapterGroup.getWidth() / 2, chapterGroup.getHeight() / 2);

			chapterGroups.add(chapterGroup);
		}
		// arrow nav
		AtlasRegion leftArrowRegion = uiAtlas.findRegion("btn_left");
		// The right arrow is a horizontally flipped copy of the left arrow's region.
		TextureRegion rightArrowRegion = new TextureRegion(leftArrowRegion);
		rightArrowRegion.flip(true, false);
		leftArrow = new TaggedImage(leftArrowRegion);
		rightArrow = new TaggedImage(rightArrowRegion);
		scrollStage.addActor(leftArrow);
		scrollStage.addActor(rightArrow);
		leftArrow.setPosition(app.scaleX(10), app.scaleY(250));
		// Mirrors the left arrow: 10 scaled units in from the right edge, at the same height.
		rightArrow.setPosition(scrollStage.getWidth() - rightArrow.getWidth()
				- app.scaleX(10), app.scaleY(250));

		leftArrow.addListener(new ClickListener() {
			@Override
			public void clicked(InputEvent event, float x, float y) {
				// Does nothing on the first page.
				if (levelPager.getCurrentPage() > 0) {
					levelPager.setCurrentPage(levelPager.getCurrentPage() - 1);
				}
			}
		});
		leftArrow.addListener(soundListener);
		leftArrow.addListener(navPressListener);
		rightArrow.addListener(new ClickListener() {
			@Override
			public void clicked(InputEvent event, float x, float y) {
				// Does nothing on the last page, index chapterCount - 1.
				if (levelPager.getCurrentPage() < chapterCount - 1) {
					levelPager.setCurrentPage(levelPager.getCurrentPage() + 1);
				}
			}
		});
		rightArrow.addListener(soundListener);
		rightArrow.addListener(navPressListener);

		{
			TextureAtlas.AtlasRegion back = uiAtlas.findRegion("btn_back");
			TaggedImage backImage = new TaggedImage(back);
			scrollStage.addActor(backImage);
			backImage.addListener(navPressListener);
			backImage.addListener(new ClickListener() {
				@Override
				public void clicked(InputEvent event, float x, float y) {
					LevelSelectScreen.this.onBack();
				}
			});
			backImage.addListener(soundListener);
			backImage.setPosition(app.scaleX(10), app.scaleY(10));
		}
		font = new BitmapFont(new ResolutionResolver(app.resolver).resolve("images/30white.fnt"), uiAtlas.findRegion("30white"), false);
		
		//tiles
		TextureRegion levelTiles = uiAtlas.findRegion("btn_level");
		// The btn_level region is split into a top half and a bottom half, and NumberedTile
		// receives both.
		levelTopRegion = new TextureRegion(levelTiles, 0, 0,
				levelTiles.getRegionWidth(), levelTiles.getRegionHeight() / 2);
		levelBottomRegion = new TextureRegion(levelTiles, 0,
				levelTiles.getRegionHeight() / 2, levelTiles.getRegionWidth(),
				levelTiles.getRegionHeight() / 2);
		TextureRegion stars = uiAtlas.findRegion("level_stars");
		// level_stars is a 2x2 grid, flattened row by row into starRegions indices 0 to 3.
		TextureRegion[][] starsRegions = stars.split(stars.getRegionWidth() / 2,
				stars.getRegionHeight() / 2);
		starRegions = new TextureRegion[] { 
				starsRegions[0][0], 
				starsRegions[0][1],
				starsRegions[1][0], 
				starsRegions[1][1] };
		
		// chapter lock
		chapterLockRegion = uiAtlas.findRegion("chapter_lock");
		
		//rate title
		rateTitleRegion = uiAtlas.findRegion("rate_to_unlock_title");

		loadingOverlay = new LoadingOverlay(uiAtlas);
	}

	@Override
	protected final void onBack() {
		super.onBack();
		// Back is ignored while a chapter pack is loading, so the pending level start in render
		// cannot fire after leaving.
		if (loadingOverlay.isShowing()) {
			return;
		}
		app.transitionTo(MainMenuScreen.getInstance(), new TransitionFactory() {
			@Override
			public Timeline createTransition(Group start, float startX, Group end,
					float endX) {
				// The main menu starts fully transparent, and the two groups cross-fade over 0.75
				// s.
				end.getColor().a = 0;
				return Timeline.createSequence()
						.beginParallel()
						.push(Tween.to(start, ActorAccessor.alpha, 0.75f).target(0))
						.push(Tween.to(end, ActorAccessor.alpha, 0.75f).target(1))
						.end();
			}
		});
	}
	
	@Override
	public final Stage getStage() {
		return scrollStage;
	}

	@Override
	public final void show() {
		super.show();
		// Clears any pending load before rebuilding, so render does not start a level queued on an
		// earlier visit.
		loadPending = false;
		rebuild();
		app.hideAds();
		app.soundManager.playMusic(SoundManager.MusicId.Bg);
	}
	LoadingOverlay loadingOverlay;
	private LevelData pendingLevel;
	private boolean loadPending;

	@Override
	public final void render(float delta) {
		super.render(delta);
		// AssetManager.update advances the queued loading and returns true once the queue is
		// empty. Because of the && short-circuit it is polled only while a load is pending.
		if (loadPending && app.assets.update()) {
			loadPending = false;
			loadingOverlay.hide();
			app.transitionTo(GameOutcome.getInstance().startLevel(pendingLevel, loadedPack), new TransitionFactory() {
				@Override
				public Timeline createTransition(Group start, float startX, Group end, float endX) {
					// Push transition: the new screen starts half transparent at endX and slides
					// to 0, while the old one slides to -startX and fades to half alpha.
					end.getColor().a = 0.5f;
					end.setX(endX);
					return Timeline.createSequence().beginParallel()
							.push(Tween.to(start, ActorAccessor.alpha, 0.75f).target(0.5f))
							.push(Tween.to(end, ActorAccessor.alpha, 0.75f).target(1))
							.push(Tween.to(end, ActorAccessor.xy, 0.75f).target(0, 0))
							.push(Tween.to(start, ActorAccessor.xy, 0.75f).target(-startX, 0))
							.end();
				}
			});
		}
	}

	/**
	 * 重新建立每一章的标题和关卡按钮
	 */
	private void rebuild() {
		gapX = app.scaleX(30);
		gapY = app.scaleY(20);
		// Centers six tiles and five gaps. Example: stage width 800, tile width 100 and gapX 30
		// give (800 - 600 - 150) / 2 = 25.
		float startX = (scrollStage.getWidth()
				- levelTopRegion.getRegionWidth() * 6 - (6 - 1.0f) * gapX) / 2;
		float startY = app.scaleY(90);
		// Every flag starts as true; only chapters that have a group are re-evaluated below.
		for (int i = 0; i < chapterLocked.length; i++) {
			chapterLocked[i] = true;
		}
		// 一章的关卡都满足isLocked()时显示锁的图案
		for (int i = 0; i < chapterGroups.size; i++) {
			// A chapter counts as locked only if all 24 of its levels are locked; the first
			// unlocked level breaks out of both loops. Global level number = i*24 + j*6 + k, for
			// example chapter i=1, row j=2, column k=3 is 24 + 12 + 3 = 39.
			boolean locked = true;
			for (int j = 0; j < 4; j++) {
				// 每一页有24个按钮
				for (int k = 0; k < 6; k++) {
					int number = i * 24 + j * 6 + k;
					GameState state = app.getGameState(number);
					if (!state.isLocked()) {
						locked = false;
						break;
					}
				}
				if (!locked) {
					break;
				}
			}
			chapterLocked[i] = locked;
		}

		for (int i = 0; i < chapterGroups.size; i++) {
			Group chapterGroup = chapterGroups.get(i);
			// Drops the tiles and listeners from the previous rebuild before new ones are added.
			chapterGroup.clear();
			ScaledLabel title = new ScaledLabel(chapterTitles[i], 
					new Label.LabelStyle(font, Color.WHITE));
			title.setScale(app.scale(1));
			title.setPosition((scrollStage.getWidth() - title.getPrefWidth()) / 2,
					app.scaleY(560) );
			chapterGroup.addActor(title);
			
			if (chapterLocked[i]) {
				TaggedImage lock = new TaggedImage(chapterLockRegion);
				lock.setPosition((chapterGroup.getWidth() - lock.getWidth()) / 2,
						(chapterGroup.getHeight() - lock.getHeight()) / 2);
				chapterGroup.addActor(lock);
				// The lock image gets only the press effect and the sound, with no click action.
				lock.addListener(tilePressListener);
				lock.addListener(soundListener);
			} else {
				for (int j = 0; j < 4; j++) {
					// 每一页有24个关卡按钮
					for (int k = 0; k < 6; k++) {
						// Constructed with j*6+k+1, which runs from 1 to 24 within the chapter.
						// Unlocked tiles later receive the global index through setNumber, and the
						// click handler reads that value.
						final NumberedTile numberedTile = new NumberedTile(j
								* 6 + k + 1, levelTopRegion, levelBottomRegion,
								starRegions, font, app);
						// Rows are placed top-down: j=0 uses (3-j)=3 and sits highest, and j=3
						// sits at startY.
						numberedTile.setPosition(startX + (k)
								* (numberedTile.getWidth() + gapX),
								startY + (3 - j) * (numberedTile.getHeight() + gapY));

						final int number = i * 24 + j * 6 + k;
						final GameState state = app.getGameState(number);
						
						// Locked levels get no click handler, only the press effect.
						if (state.isLocked()) {
							numberedTile.deactivate();
						} else {
							numberedTile.activate(state.getStars());
							// The level list must have an entry for every unlocked global number.
							final LevelData level = app.getLevels().get(number);
							numberedTile.setNumber(number);
							numberedTile.addListener(soundListener);
							numberedTile.addListener(new ClickListener() {
								@Override
								public void clicked(InputEvent event, float x,
										float y) {
									// Integer division binds before concatenation, so the global
									// number divided by 24 gives the chapter index; for example
									// number 39 gives "images/chapter1.pack".
									String currentLoadedPack ="images/chapter" + numberedTile.getNumber()
											/ 24
											+ ".pack" ;
									// equalsIgnoreCase returns false when loadedPack is null, so
									// the first click always queues a load.
									if (!currentLoadedPack.equalsIgnoreCase(loadedPack)) {
										// Keeps at most one chapter pack loaded by unloading the
										// previous one before queuing the next.
										if (loadedPack != null && app.assets.isLoaded(loadedPack)) {
											app.assets.unload(loadedPack);
										}
										// Loading is asynchronous: render polls the manager and
										// starts pendingLevel when it finishes.
										app.assets.load(currentLoadedPack, TextureAtlas.class);
										loadedPack = currentLoadedPack;
										pendingLevel = level;
										loadPending = true;
										loadingOverlay.show(scrollStage);
									} else {
										// The pack is already loaded, so the transition starts
										// immediately.
										app.transitionTo(GameOutcome.getInstance().startLevel(level, currentLoadedPack), new TransitionFactory() {
											@Override
											public Timeline createTransition(Group start, float startX, Group end,
													float endX) {
												end.getColor().a = 0.5f;
												end.setX(endX);
												return Timeline.createSequence()
														.beginParallel()
														.push(Tween.to(start, ActorAccessor.alpha, 0.75f).target(0.5f))
														.push(Tween.to(end, ActorAccessor.alpha, 0.75f).target(1))
														.push(Tween.to(end, ActorAccessor.xy, 0.75f).target(0, 0))
														.push(Tween.to(start, ActorAccessor.xy, 0.75f).target(-startX, 0))
														.end();
											}
										});
									}
								}
							});
						}
						// Every tile gets the press effect, locked or not.
						numberedTile.addListener(tilePressListener);
						chapterGroup.addActor(numberedTile);
					}
				}
			}
		}
	}
	
	@Override
	public final void resume() {
		super.resume();
		// Rebuilds only when needsRebuild is set, then clears the flag.
		if (needsRebuild) {
			rebuild();
			needsRebuild = false;
		}
	}
	
	/**
	 * Name of the chapter pack that is currently loaded or queued; null until the first tile
	 * click.
	 */
	private String loadedPack = null;
	
	/**
	 * 这是一个滚动舞台，根据翻页位置调整箭头和章节的缩放与透明度
	 * @see ScrollStage#act(float)
	 */
	private final class ScrollStage extends Stage {
		/**
		 * Uses the application's shared viewport and sprite batch.
		 */
		public ScrollStage() {
			super(app.viewport, app.batch);
		}

		@Override
		public final void act(float delta) {
			super.act(delta);
			float x = levelPager.getScrollPosition();
			{
				// Example: width 800 and scroll 400 give w = 0.5; at scroll 0 the left arrow is
				// invisible. The scale is updated only while w is below 1.
				float w = x / getWidth() ;
				if (w > 1)
					w = 1f;
				if (w != 1)
					leftArrow.setScale(w);
				leftArrow.getColor().a = w;
			}
			{
				// The same ramp as the left arrow, measured from the last page: it reaches 0 when
				// x equals (chapterCount - 1) * width.
				float w = ((float) (chapterCount - 1) * getWidth() - x)
						/ getWidth();
				if (w > 1)
					w = 1f;
				if (w != 1)
					rightArrow.setScale(w);
				rightArrow.getColor().a = w;
			}
			
			//处理动画
			int index = (int) Math.floor(levelPager.getScrollPosition() / getWidth());
			float withinWidth = levelPager.getScrollPosition() - index * getWidth();
			float f = withinWidth / getWidth();
			chapterGroups.get(index).setScale(1-f);
			chapterGroups.get(index).getColor().a = 1-f;
			// The last page has no following page to grow.
			if (index < chapterGroups.size-1) {
				chapterGroups.get(index + 1).setScale(f);
				chapterGroups.get(index + 1).getColor().a = f;
			}
		}
	}
	
	public static Screen screen;
	
	/**
	 * Created lazily on the first call. The field initializers fetch atlases from app.assets, so
	 * the ui and background packs must already be loaded by then.
	 */
	public static Screen getInstance() {
		if (null == screen) {
			screen = new LevelSelectScreen();
		}
		return screen;
	}
}
