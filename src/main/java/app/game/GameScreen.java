/*
 * Runs one level of a pair-matching tile board inside a single shared stage. A quest panel opens
 * each level, and dismissing it builds the board; BoardStage.act and touchDown then drive the
 * clock, pair spawning, cell rotation and tile matching while the playing flag is true. A match
 * joins two tiles along a path from FlowBoard.findPath, removes the pair, adds combo points and
 * slides the match groups. endGame settles the level into the fail panel, the win panel or the
 * next level's quest, and a pending Runnable lets that level switch wait for a chapter atlas to
 * finish loading. The score, time, swap and hint counters are shared by the panels, the HUD and
 * the board stage.
 */
package app.game;

import aurelienribon.tweenengine.Timeline;
import aurelienribon.tweenengine.Tween;

import app.assets.GameApp;
import app.assets.ResolutionResolver;
import app.assets.SoundManager;
import app.model.CellData;
import app.model.FlowBoard;
import app.model.LevelData;
import app.ui.LoadingOverlay;
import app.ui.MovingTile;
import app.ui.ParticleGroupActor;
import app.ui.PressScaleListener;
import app.ui.ScaledLabel;
import app.ui.SoundClickListener;
import app.ui.TaggedImage;
import app.ui.ToggleImage;

import com.badlogic.gdx.Input.Keys;
import com.badlogic.gdx.graphics.Color;
import com.badlogic.gdx.graphics.g2d.BitmapFont;
import com.badlogic.gdx.graphics.g2d.ParticleEffect;
import com.badlogic.gdx.graphics.g2d.ParticleEffectPool;
import com.badlogic.gdx.graphics.g2d.TextureAtlas;
import com.badlogic.gdx.graphics.g2d.TextureAtlas.AtlasRegion;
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
import com.badlogic.gdx.scenes.scene2d.ui.Label.LabelStyle;
import com.badlogic.gdx.scenes.scene2d.utils.ClickListener;
import com.badlogic.gdx.scenes.scene2d.utils.TextureRegionDrawable;
import com.badlogic.gdx.utils.Array;
import com.badlogic.gdx.utils.Json;
import com.badlogic.gdx.utils.JsonWriter;

import java.util.HashMap;
import java.util.Map;
import java.util.Random;
import java.util.Set;

/**
 * Board gameplay screen UI
 * 
 */
public final class GameScreen extends BaseScreen {

	/**
	 * Set by getInstance and read directly by WinStarsAction and StarEffectListener, so the screen
	 * must already exist before a win panel shows.
	 */
	public static GameScreen instance;
	BoardStage boardStage;
	/**
	 * Stage coordinates of the bottom-left grid slot, set by setBoard and restoreBoard so the grid
	 * sits centred; every tile, ring and spawned pair is placed from them.
	 */
	float boardOffsetX, boardOffsetY;	
	Random random;	
	SoundClickListener soundListener;
	TextureAtlas atlas;
	private Array<AtlasRegion> iconRegions;
	/**
	 * All "image" regions from the pack; a grid value indexes this array, and new levels draw
	 * their pair colors from its indices.
	 */
	Array<AtlasRegion> tileRegions;
	TextureRegion ballRegion;
	/**
	 * Width of the ball region in pixels, used as the side of one grid cell in all layout maths.
	 */
	float ballSize;

	TaggedImage background;
	/**
	 * Background alpha while a board is in play; the panels raise it to 1, and hidePanel and
	 * dismissQuest bring it back to this value.
	 */
	private float dimAlpha =0.3f;
	
	private BitmapFont font;
	LevelHud levelHud;
	ScoreHud scoreHud;
	TimeHud timeHud;
	/**
	 * Holds the path rings; it is added right after the background, so rings draw beneath the HUD,
	 * the board and every panel.
	 */
	private Group overlayGroup;
	private Group hudGroup;
	HudButton hintButton, swapButton;
	
	private Group boardGroup;

	ParticleEffectPool particlePool;
		
	private FailPanel failPanel;
	private WinPanel winPanel;
	private QuestPanel questPanel;
	PressScaleListener touchListener = new PressScaleListener();
	/**
	 * True while a next-level atlas loads; render polls the asset manager and runs pendingAction
	 * once loading finishes.
	 */
	private boolean loadingAssets=false;
	
	/**
	 * Cumulative score carried from level to level; endGame adds each level's total to it and both
	 * submit buttons send it.
	 */
	private int score;
	private int swapsLeft;
	private int hintsLeft;
	private PausePanel pausePanel;
	/**
	 * Path rule from level.getRule, passed to removePair on every match.
	 */
	private FlowBoard.PathShape pathShape;
	private float timeLeft;
	private LevelData level;
	/**
	 * Set by startLevelWithScore and resumeLevel and cleared when the quest is dismissed;
	 * showQuestIfNeeded opens the quest only while it is true.
	 */
	private boolean levelActive =false;
	private TextureRegion tileBackground;
	private boolean resumed;
	/**
	 * Next-level switch built by endGame; it runs at once, or from render after an atlas load.
	 */
	private Runnable pendingAction;
	/**
	 * Shown while a chapter atlas loads; onBack ignores the back key while it is showing.
	 */
	private LoadingOverlay loadingOverlay;
	
	/**
	 * Asset order matters here: pack.pack and ui.pack must already be loaded in app.assets,
	 * because AssetManager.get throws for an unloaded file. The font must exist before any
	 * HudItem, since each label uses it, and scoreHud and levelHud must be built before timeHud,
	 * which centres itself between them.
	 */
	private GameScreen(){
		boardStage=new BoardStage();
		
		random=new Random();
		background=new TaggedImage();
		background.setSize(boardStage.getWidth(), boardStage.getHeight());
		background.setFillParent(true);		
		boardStage.addActor(background);
		
		soundListener=new SoundClickListener(app);
		
		atlas=app.assets.get("images/pack.pack", TextureAtlas.class);
		iconRegions=atlas.findRegions("ic");
		tileRegions=atlas.findRegions("image");
		ballRegion=atlas.findRegion("ball");
		ballSize=ballRegion.getRegionWidth();
		
		//separate overlay panels atlas
		TextureAtlas uiAtlas=app.assets.get("images/ui.pack", TextureAtlas.class);
		//bitmap font
		String fntPathString="images/30white.fnt";
		// The font's glyph page comes from a region of the ui atlas, and the .fnt path is picked
		// through ResolutionResolver.
		font=new BitmapFont(new ResolutionResolver(app.resolver).resolve(fntPathString), uiAtlas.findRegion("30white"), false);
		
		levelHud=new LevelHud(uiAtlas, "ui_level");
		scoreHud=new ScoreHud(uiAtlas, "ui_score");
		timeHud=new TimeHud(uiAtlas, "ui_time");

		// Actors draw in the order they are added: background, rings, HUD, board, pause panel,
		// then the fail, win and quest panels. The quest panel is therefore on top of everything.
		overlayGroup=new Group();
		boardStage.addActor(overlayGroup);
		hudGroup=new Group();
		hudGroup.addActor(levelHud);
		hudGroup.addActor(scoreHud);
		hudGroup.addActor(timeHud);
		//make hint and swap buttons
		TaggedImage pause=new TaggedImage(uiAtlas.findRegion("btn_pause"));
		pause.addListener(touchListener);
		pause.setPosition(app.scaleX(5), app.scaleY(5));
		pause.addListener(soundListener);
		// pauseGame slides the pause panel in and sets playing to false, which stops the clock
		// and tile input.
		pause.addListener(new ClickListener(){
			@Override
			public void clicked(InputEvent event, float x, float y){
				pauseGame();
			}
		});
		hintButton=new HudButton(uiAtlas, "btn_hint");
		// Anchors the hint button 5 scaled units in from the bottom-right corner; the swap button
		// sits to its left with the same gap.
		hintButton.setPosition(boardStage.getWidth()-app.scaleX(5)-hintButton.getWidth(), app.scaleY(5));
		hintButton.addListener(touchListener);
		// Each hint spends one charge and takes a pair off the board through removeHintPair; at
		// zero charges the click does nothing.
		hintButton.addListener(new ClickListener(){
			@Override
			public void clicked(InputEvent event, float x, float y){
				if(hintsLeft>0){
					hintsLeft--;
					hintButton.setValue(hintsLeft);
					boardStage.removeHintPair();
				}
			}
		});
		hudGroup.addActor(hintButton);
		swapButton=new HudButton(uiAtlas, "btn_swap");
		swapButton.setPosition(hintButton.getX()-app.scaleX(5)-swapButton.getWidth(), app.scaleY(5));
		
		swapButton.addListener(touchListener);
		// Same charge rule as hints: a click spends one swap and reshuffles the board, and with no
		// swaps left it does nothing.
		swapButton.addListener(new ClickListener(){
			@Override
			public void clicked(InputEvent event, float x, float y){
				if(swapsLeft>0){
					swapsLeft--;
					swapButton.setValue(swapsLeft);
					boardStage.shuffle();
					app.soundManager.playSound(SoundManager.SoundId.Swap);				
				}
			}
		});
		hudGroup.addActor(swapButton);
		hudGroup.addActor(pause);
		pausePanel=new PausePanel(uiAtlas);
		// Stays hidden until show makes it visible and parks it left of the screen.
		pausePanel.setVisible(false);
	
		boardStage.addActor(hudGroup);
		boardGroup=new Group();
		boardStage.addActor(boardGroup);
		boardStage.addActor(pausePanel);
		failPanel=new FailPanel(uiAtlas);
		winPanel=new WinPanel(uiAtlas);
		questPanel=new QuestPanel(uiAtlas);
		boardStage.addActor(failPanel);
		boardStage.addActor(winPanel);
		boardStage.addActor(questPanel);
		
		// Play stays stopped until the final action of dismissQuest sets this flag.
		playing=false;
		ParticleEffect pe=new ParticleEffect();
		pe.load(new ResolutionResolver(app.resolver).resolve("images/explode.p"), uiAtlas);
		// The explosion pool starts with 2 effects and keeps at most 60 freed ones; each match
		// takes two.
		particlePool=new ParticleEffectPool(pe,2,60);
		loadingOverlay=new LoadingOverlay(uiAtlas);
	}

	/**
	 * Starts above the top edge of the stage. slideOut animates it down until its top meets the
	 * stage top, and slideIn moves it back above; each clears the earlier move so the two can
	 * interrupt each other.
	 */
	class HudItem extends Group{
		protected ScaledLabel label;
		public HudItem(TextureAtlas atlas, String itemName){
			AtlasRegion region=atlas.findRegion(itemName);
			TaggedImage image=new TaggedImage(region);
			setSize(image.getWidth(), image.getHeight());
			setOrigin(getWidth()/2, getHeight()/2);
			addActor(image);
			setY(boardStage.getHeight());
			label=new ScaledLabel("0", new LabelStyle(font, Color.WHITE));
			label.setScale(app.scale(0.8f));
			addActor(label);
		}
		public void slideOut(){
			clearActions();
			addAction(Actions.moveTo(getX(), boardStage.getHeight()-getHeight(), 0.5f,Interpolation.fade));
		}
		public void slideIn(){
			clearActions();
			addAction(Actions.moveTo(getX(), boardStage.getHeight(), 0.3f,Interpolation.fade));
		}
		@Override
		public Actor hit(float x, float y, boolean touchable){
			return super.hit(x,y,touchable)==null?null:this;
		}
	}
	
	/**
	 * Keeps its y and animates scale instead: slideOut grows it to full size and slideIn shrinks
	 * it to zero. show depends on this after it sets the scale to 0.
	 */
	final class HudButton extends HudItem{
		
		public HudButton(TextureAtlas atlas,String itemName){
			super(atlas,itemName);
			label.setScale(app.scale(1f));
			label.setColor(1,1,1,1);
			label.setY(app.scaleY(30));
			// The initial 5 is overwritten by showQuest with the level's charges.
			setValue(5);
			addListener(soundListener);
		}
		/**
		 * Re-centres the label horizontally after each text change, because the preferred width
		 * depends on how many digits are shown.
		 */
		public final void setValue(int value){
			label.setText(""+value);
			label.setX((getWidth()-label.getPrefWidth())/2);
			label.setY(app.scaleY(58));
		}
		@Override
		public final void slideOut(){
			clearActions();
			addAction(Actions.scaleTo(1, 1, 0.5f,Interpolation.fade));
		}
		@Override
		public final void slideIn(){
			clearActions();
			addAction(Actions.scaleTo(0, 0, 0.3f,Interpolation.fade));
		}
	}

	final class LevelHud extends HudItem{
		public LevelHud(TextureAtlas atlas,String itemName){
			super(atlas,itemName);
			setX(app.scaleX(5));
			label.setPosition(app.scaleX(110), app.scaleY(20));
			label.setColor(0.5803922f,0.10980392f,0.015686275f,1);
		}

		/**
		 * The level name is set here by showQuest.
		 */
		public final void setValueText(String text){
			label.setText(text);
			label.setY(app.scaleY(28));
		}
	}
	final class ScoreHud extends HudItem{
		public ScoreHud(TextureAtlas atlas,String itemName){
			super(atlas,itemName);
			setX(boardStage.getWidth()-getWidth()-app.scaleX(5));
			label.setPosition(app.scaleX(140), app.scaleY(20));
			// The 1000 shown here is replaced when showQuest sets the level's score.
			setScore(1000);
		}

		public final void setScore(int score){
			label.setText(""+score);
			label.setY(app.scaleY(28));
		}
	}

	final class TimeHud extends HudItem{
		int minutes;
		int seconds;
		public TimeHud(TextureAtlas atlas,String itemName){
			super(atlas,itemName);
			// Centres this item in the gap between the right edge of levelHud and the left x of
			// scoreHud.
			float availableWidth = (scoreHud.getX()-levelHud.getRight());
			setX(levelHud.getRight()+(availableWidth-getWidth())/2);
			label.setPosition(app.scaleX(90), app.scaleY(20));
			label.setColor(0.2901961f,0.40392157f,0.38039216f,1);
			setTime(615);
		}

		/**
		 * Rounds to whole seconds and pads the seconds to two digits: 615 becomes 10:15, and 65.4
		 * becomes 1:05.
		 */
		public final void setTime(float time){
			seconds=MathUtils.round(time);
			minutes=seconds/60;
			seconds=seconds%60;
			label.setText(minutes+":"+((seconds<10)?("0"+seconds):(""+seconds)));
			label.setY(app.scaleY(28));
		}
	}
	
	/**
	 * Shown by endGame on a loss; showReason also sets playing to false so play stays stopped.
	 */
	final class FailPanel extends Group{
		Group contentGroup;
		private ScaledLabel reasonLabel;
		public FailPanel(TextureAtlas atlas){
			TaggedImage shadow=new TaggedImage(atlas.findRegion("shadow"));
			shadow.setFillParent(true);
			this.setSize(boardStage.getWidth(), boardStage.getHeight());
			addActor(shadow);
			contentGroup=new Group();
			
			TaggedImage panelBG=new TaggedImage(atlas.findRegion("bg_gameover"));
			contentGroup.addActor(panelBG);
			contentGroup.setSize(panelBG.getWidth(), panelBG.getHeight());
			// Centred horizontally; hideReason sets its y to the stage height, which puts it just
			// above the visible area.
			contentGroup.setX((boardStage.getWidth()-contentGroup.getWidth())/2);
			
			TaggedImage panelTitle=new TaggedImage(atlas.findRegion("level_fail_title"));
			panelTitle.setPosition(app.scaleX(80), app.scaleY(438));
			TaggedImage rip=new TaggedImage(atlas.findRegion("rip"));
			rip.setPosition(app.scaleX(30), app.scaleY(180));
			
			TaggedImage homeButton=new TaggedImage(atlas.findRegion("btn_home_small"));
			homeButton.addListener(touchListener);
			contentGroup.addActor(homeButton);
			homeButton.addListener(soundListener);
			homeButton.addListener(new ClickListener(){
				@Override
				public void clicked(InputEvent event, float x, float y){
					leaveLevel(false);
				}
			});
			homeButton.setPosition(app.scaleX(70), app.scaleY(-10));
			
			TaggedImage submitButton=new TaggedImage(atlas.findRegion("btn_submit"));
			submitButton.addListener(touchListener);
			contentGroup.addActor(submitButton);
			submitButton.addListener(soundListener);
			submitButton.addListener(new ClickListener(){
				@Override
				public void clicked(InputEvent event, float x, float y){
					// Sends the cumulative score across all levels played in the run, not only
					// this level's points.
					app.submitScore(score);
				}
			});
			submitButton.setPosition(app.scaleX(200), app.scaleY(-10));		
			
			
			contentGroup.addActor(panelTitle);			
			contentGroup.addActor(rip);			
			
			// The text is set for each loss by showReason, which also fixes its y at 150 scaled.
			reasonLabel=new ScaledLabel("p", new LabelStyle(font, new Color(0.5803922f,0.10980392f,0.015686275f,1)));
			reasonLabel.setX(app.scaleX(30));
			reasonLabel.setScale(app.scale(0.6f));
			contentGroup.addActor(reasonLabel);
			addActor(contentGroup);
			hideReason();
		}
		
		/**
		 * Makes the background fully opaque and slides the content down in 0.3 s until its top
		 * meets the stage top.
		 */
		public void showReason(String reason){
			background.getColor().a=1f;
			app.showAds();
			app.soundManager.playSound(SoundManager.SoundId.Fail);
			setVisible(true);
			playing=false;
			reasonLabel.setText(reason);
			reasonLabel.setY(app.scaleY(150));
			contentGroup.clearActions();
			contentGroup.addAction(
					Actions.moveTo(contentGroup.getX(), 
							boardStage.getHeight()-contentGroup.getHeight(), 0.3f, Interpolation.fade));
		}

		/**
		 * Moving the content back above the stage lets the next showReason slide it in again; the
		 * constructor calls this so the panel starts hidden.
		 */
		public void hideReason(){
			app.hideAds();
			setVisible(false);
			contentGroup.setY(boardStage.getHeight());
		}
	}

	final class WinPanel extends Group{
		ParticleEffectPool starPool;
		Group contentGroup;
		private ScaledLabel titleLabel, scoreLabel;
		TaggedImage[] stars;
		public WinPanel(TextureAtlas atlas){
			ParticleEffect pe=new ParticleEffect();
			pe.load(new ResolutionResolver(app.resolver).resolve("images/stars.p"), atlas);
			// Star bursts: the pool starts with 3 and keeps at most 9, and each star takes one.
			starPool=new ParticleEffectPool(pe,3,9);
			TaggedImage shadow=new TaggedImage(atlas.findRegion("shadow"));
			shadow.setFillParent(true);
			this.setSize(boardStage.getWidth(), boardStage.getHeight());
			addActor(shadow);
			contentGroup=new Group();
			
			TaggedImage panelBG=new TaggedImage(atlas.findRegion("bg_gameover"));
			contentGroup.addActor(panelBG);
			contentGroup.setSize(panelBG.getWidth(), panelBG.getHeight());
			contentGroup.setX((boardStage.getWidth()-contentGroup.getWidth())/2);
			
			TaggedImage panelTitle=new TaggedImage(atlas.findRegion("congra_title"));
			panelTitle.setPosition(app.scaleX(34),app.scaleY(438));
			
			TaggedImage homeButton=new TaggedImage(atlas.findRegion("btn_home_small"));
			homeButton.addListener(touchListener);
			contentGroup.addActor(homeButton);
			homeButton.addListener(soundListener);
			homeButton.addListener(new ClickListener(){
				@Override
				public void clicked(InputEvent event, float x, float y){
					leaveLevel(false);
				}
			});
			homeButton.setPosition(app.scaleX(70), app.scaleY(30));
			
			TaggedImage submitButton=new TaggedImage(atlas.findRegion("btn_submit"));
			submitButton.addListener(touchListener);
			contentGroup.addActor(submitButton);
			submitButton.addListener(soundListener);
			submitButton.addListener(new ClickListener(){
				@Override
				public void clicked(InputEvent event, float x, float y){
					app.submitScore(score);
				}
			});
			submitButton.setPosition(app.scaleX(200), app.scaleY(30));		
			
			
			contentGroup.addActor(panelTitle);			
			
			titleLabel=new ScaledLabel("p", new LabelStyle(font, new Color(0.5803922f,0.10980392f,0.015686275f,1)));
			titleLabel.setPosition(app.scaleX(30),app.scaleY(160));
			titleLabel.setScale(app.scale(0.6f));
			contentGroup.addActor(titleLabel);

			scoreLabel=new ScaledLabel("p", new LabelStyle(font, new Color(0.5803922f,0.10980392f,0.015686275f,1)));
			scoreLabel.setPosition(app.scaleX(30),app.scaleY(110));
			scoreLabel.setScale(app.scale(0.6f));
			contentGroup.addActor(scoreLabel);

			// Three star slots at fixed offsets from the panel centre: x of -160, -30 and 100
			// scaled, y of 320. starRegions index 3 is drawn as a backdrop behind each slot and
			// indexes 0 to 2 are the stars, so the atlas must hold at least four "stars" regions.
			stars=new TaggedImage[3];
			float[] starCY=new float[]{320,320,320};
			float[] starCX=new float[]{-160,-30,100};
			float[] starCAngle=new float[]{0,0,0};

			Array<AtlasRegion> starRegions=atlas.findRegions("stars");
			// Backdrops are added first so the stars draw over them.
			for(int i=0;i<stars.length;i++){
				TaggedImage backdrop=new TaggedImage(starRegions.get(3));
				backdrop.setRotation(starCAngle[i]);
				// Centres each image on its slot point: x is scaleX(offset) plus half the panel
				// width minus half the image width.
				backdrop.setPosition(
						app.scaleX(starCX[i])+contentGroup.getWidth()/2-backdrop.getWidth()/2,
						app.scaleY(starCY[i])-backdrop.getHeight()/2);
				contentGroup.addActor(backdrop);
			}
			for(int i=0;i<stars.length;i++){
				stars[i]=new TaggedImage(starRegions.get(i));
				stars[i].setRotation(starCAngle[i]);
				stars[i].setPosition(
						app.scaleX(starCX[i])+contentGroup.getWidth()/2-stars[i].getWidth()/2,
						app.scaleY(starCY[i])-stars[i].getHeight()/2);
				contentGroup.addActor(stars[i]);
			}
			addActor(contentGroup);
			hideResult();
		}
		
		/**
		 * A positive bestScore adds a best-score line and lifts the title to make room;
		 * otherwise the title sits alone. The stars animate only after the panel has slid in.
		 */
		public void showResult(int score,int bestScore){
			background.getColor().a=1f;
			app.soundManager.playSound(SoundManager.SoundId.Win);
			app.showAds();
			setVisible(true);
			playing=false;
			titleLabel.setText("Your final score: "+score);
			if(bestScore>0){
				scoreLabel.setText("Best score: "+bestScore);
				scoreLabel.setY(app.scaleY(160));
				titleLabel.setY(app.scaleY(210));
			}else{
				titleLabel.setY(app.scaleY(185));
				scoreLabel.setText("");
			}
			contentGroup.clearActions();
			// Actions.sequence starts WinStarsAction only after the move has finished.
			contentGroup.addAction(
					Actions.sequence(
							Actions.moveTo(contentGroup.getX(), 
									boardStage.getHeight()-contentGroup.getHeight(), 0.3f, Interpolation.fade),
							new WinStarsAction(this)));
		}

		/**
		 * Moves the content back above the stage, so the next showResult slides in from there.
		 */
		public void hideResult(){
			app.hideAds();
			setVisible(false);
			contentGroup.setY(boardStage.getHeight());
		}

	}

	final class QuestPanel extends Group{
		Group contentGroup;
		private ScaledLabel questLabel;
		public QuestPanel(TextureAtlas atlas){
			TaggedImage shadow=new TaggedImage(atlas.findRegion("shadow"));
			shadow.setFillParent(true);
			this.setSize(boardStage.getWidth(), boardStage.getHeight());
			addActor(shadow);
			contentGroup=new Group();
			
			TaggedImage panelBG=new TaggedImage(atlas.findRegion("bg_quest"));
			contentGroup.addActor(panelBG);
			contentGroup.setSize(panelBG.getWidth(), panelBG.getHeight());
			contentGroup.setX((boardStage.getWidth()-contentGroup.getWidth())/2);
			// Starts above the stage; showQuest centres it vertically and dismissQuest moves it
			// back up.
			contentGroup.setY(boardStage.getHeight());
			
			TaggedImage panelTitleOk=new TaggedImage(atlas.findRegion("btn_ok"));
			panelTitleOk.addListener(touchListener);
			panelTitleOk.setPosition((contentGroup.getWidth()-panelTitleOk.getWidth())/2, app.scaleY(-10));
			contentGroup.addActor(panelTitleOk);
			panelTitleOk.addListener(soundListener);
			panelTitleOk.addListener(new ClickListener(){
				@Override
				public void clicked(InputEvent event, float x, float y){
					dismissQuest();
				}
			});
			TaggedImage panelTitle=new TaggedImage(atlas.findRegion("quest_title"));
			panelTitle.setPosition((contentGroup.getWidth()-panelTitle.getWidth())/2, app.scaleY(330));
			contentGroup.addActor(panelTitle);			
			questLabel=new ScaledLabel("p", new LabelStyle(font, new Color(0.5803922f,0.10980392f,0.015686275f,1)));
			questLabel.setScale(app.scale(0.7f));
			contentGroup.addActor(questLabel);
			addActor(contentGroup);
			setVisible(false);
		}
		
		/**
		 * Resets swaps from level.getSwaps(), hints from level.getHints() and time from
		 * getTimeLeft for a resumed level or getTimeLimit otherwise; leaveLevel writes them back
		 * the same way.
		 */
		public void showQuest(){
			app.showAds();
			setVisible(true);
			// Goal type 1 adds the "Empty the board" line; endGame also treats goal type 1 as a
			// loss unless the board is cleared.
			if(level.getGoalType()==1){
				questLabel.setText("Your Record: "+score
					            +"\n\nLevel "+level.getName()
					            +":\nEmpty the board"
					            +"\nTarget Score: "+level.getTargetScore());
			}else{
				questLabel.setText("Your Record: "+score
					            +"\n\nLevel "+level.getName()
					            +":\nTarget Score: "+level.getTargetScore());
			}
			// Centred using the label's preferred width once the text is set.
			questLabel.setPosition((contentGroup.getWidth()-questLabel.getPrefWidth())/2, app.scaleY(220));
			// Charges come fresh from the level data each time the quest opens; for a resumed
			// level these are the saved values.
			swapsLeft=level.getSwaps();
			hintsLeft=level.getHints();
			// A resumed level continues from the saved remaining time; any other level starts at
			// the full limit.
			timeLeft=resumed?level.getTimeLeft():level.getTimeLimit();
			timeHud.setTime(timeLeft);
			swapButton.setValue(swapsLeft);
			hintButton.setValue(hintsLeft);
			levelHud.setValueText(level.getName());
			// A new level shows 0 here, and setBoard resets comboScore and sets the HUD again when
			// the board is built.
			scoreHud.setScore(resumed?level.getComboScore():0);
			// Tiles from the previous board are removed before the quest appears, so none show
			// behind it.
			boardGroup.clear();
			contentGroup.clearActions();
			contentGroup.addAction(
					Actions.moveTo(contentGroup.getX(), 
							(boardStage.getHeight()-contentGroup.getHeight())/2, 0.3f, Interpolation.fade));
			background.getColor().a=1f;
		}
		
		public void dismissQuest(){
			app.hideAds();
			contentGroup.clearActions();
			contentGroup.addAction(
					Actions.sequence(
							Actions.moveTo(contentGroup.getX(), 
									boardStage.getHeight(), 0.3f, Interpolation.fade),
							new Action(){
								@Override
								public boolean act(float arg0){
									// Runs once after the slide-up has finished; the background
									// dims to dimAlpha as the board appears, and returning true
									// ends the sequence.
									background.getColor().a=dimAlpha;
									setVisible(false);
									int width=level.getBoardWidth();
									int height=level.getBoardHeight();
									int[][] overlay=level.getOverlay();
									FlowBoard newBoard;
									// A resumed board is rebuilt from the saved grid and
									// rotations; a new level passes the overlay only when it is
									// non-empty.
									if(resumed){
										newBoard=new FlowBoard(width, height, overlay, level.getRotations());
									}else if(overlay.length==0){
										newBoard=new FlowBoard(width, height);
									}else{
										newBoard=new FlowBoard(width, height, overlay);
									}
									newBoard.setColors(level.getColors());
									if(!resumed){
										//initialize board
										int[] colorData=new int[level.getPairCount()];
										
										// Picks level.getPairCount() distinct tile indices without
										// repeats; getPairCount must not exceed tileRegions.size, or
										// nextInt(0) throws IllegalArgumentException.
										Array<Integer> availableColors=new Array<Integer>();
										for(int i=0;i<tileRegions.size;i++){
											availableColors.add(i);
										}

										// With 10 tile regions and 4 pairs, four different indices
										// from 0 to 9 are drawn, and each is removed from the list
										// once taken.
										for(int i=0;i<colorData.length;i++){
											int index=random.nextInt(availableColors.size);
											colorData[i]=availableColors.get(index);
											availableColors.removeIndex(index);												
										}										
										// initPairs takes the chosen tile indices and the
										// rotatable flag; setBoard then builds the tile actors and
										// shuffles.
										newBoard.initPairs(colorData, level.isRotatable());	
										boardStage.setBoard(newBoard);
									}else{
										//resumed level - no initial pairs
										boardStage.restoreBoard(newBoard);
									}
									// Both flags are consumed here, so showQuestIfNeeded shows
									// nothing later and the next board takes the non-resumed
									// branches unless resumeLevel runs again.
									levelActive =false;
									resumed=false;
									pathShape=level.getRule();
									// While playing, act counts down time and touchDown accepts
									// tiles.
									playing=true;
									return true;
								}
							}
							));
		}
		
	}

	///' pause'
	final class PausePanel extends Group {
		ToggleImage musicToggle;
		ToggleImage soundToggle;

		private boolean pauseShown = false;

		public PausePanel(TextureAtlas atlas) {
			TaggedImage panelTitle = new TaggedImage(atlas.findRegion("bg_pause"));
			PressScaleListener listener=new PressScaleListener();
			addActor(panelTitle);
			TaggedImage playButton = new TaggedImage(atlas.findRegion("btn_play"));
			playButton.addListener(listener);
			addActor(playButton);

			// The play button hangs half its width past the right edge of the background, so the
			// panel width includes that half.
			setSize(panelTitle.getWidth()+playButton.getWidth()/2, panelTitle.getHeight());
			playButton.setPosition(panelTitle.getWidth()-playButton.getWidth()/2, app.scaleY(500));
			playButton.addListener(soundListener);
			playButton.addListener(new ClickListener(){
				@Override
				public void clicked(InputEvent event, float x, float y){
					resumeGame();
				}
			});
			TaggedImage saveButton = new TaggedImage(atlas.findRegion("btn_save"));
			saveButton.addListener(listener);
			saveButton.setPosition((panelTitle.getWidth()-saveButton.getWidth())/2, app.scaleY(400));
			saveButton.addListener(soundListener);
			saveButton.addListener(new ClickListener(){
				@Override
				public void clicked(InputEvent event, float x, float y){
					leaveLevel(true);
				}
			});
			addActor(saveButton);

			TaggedImage leaveButton = new TaggedImage(atlas.findRegion("btn_home"));
			leaveButton.setPosition((panelTitle.getWidth()-leaveButton.getWidth())/2, app.scaleY(270));
			leaveButton.addListener(listener);
			leaveButton.addListener(soundListener);
			leaveButton.addListener(new ClickListener(){
				@Override
				public void clicked(InputEvent event, float x, float y){
					leaveLevel(false);
				}
			});
			addActor(leaveButton);

			TextureRegion toggleRegion=atlas.findRegion("toggle_music");
			// Splits each toggle strip into a left half and a right half, which ToggleImage takes
			// as its two images.
			TextureRegion[][] toggleRegions=toggleRegion.split(toggleRegion.getRegionWidth()/2, toggleRegion.getRegionHeight());
			musicToggle = new ToggleImage(toggleRegions[0][0], toggleRegions[0][1]);
			musicToggle.addListener(listener);
			musicToggle.addListener(new ClickListener(){
				@Override
				public void clicked(InputEvent event, float x, float y){
					// Passes the new toggle state to the sound manager; turning music on also
					// starts the background track again.
					app.soundManager.setMusicOn(musicToggle.isOn());
					if(musicToggle.isOn()){
						app.soundManager.playMusic(SoundManager.MusicId.Bg);
					}
				}
			});
			musicToggle.addListener(soundListener);
			addActor(musicToggle);
			musicToggle.setPosition(saveButton.getX(), app.scaleY(160));

			TextureRegion toggleSRegion=atlas.findRegion("toggle_sound");
			TextureRegion[][] toggleSRegions=toggleSRegion.split(toggleSRegion.getRegionWidth()/2, toggleSRegion.getRegionHeight());
			
			soundToggle = new ToggleImage(toggleSRegions[0][0], toggleSRegions[0][1]);
			soundToggle.addListener(listener);
			soundToggle.addListener(new ClickListener(){
				@Override
				public void clicked(InputEvent event, float x, float y){
					app.soundManager.setSoundOn(soundToggle.isOn());
				}
			});
			soundToggle.addListener(soundListener);
			addActor(soundToggle);
			soundToggle.setPosition(saveButton.getX(), app.scaleY(50));
			// Parked fully off the left edge until showPanel slides it to 0,0.
			setPosition(-getWidth(),0);
		}

		/**
		 * Syncs the toggles with the current sound settings, hides the HUD items and raises the
		 * background to full alpha; onBack reads pauseShown to tell whether the panel is open.
		 */
		public void showPanel(){
			app.showAds();
			app.holdGame();
			soundToggle.setOn(app.soundManager.isSoundOn());
			musicToggle.setOn(app.soundManager.isMusicOn());
			clearActions();
			addAction(Actions.moveTo(0,0,0.3f));
			levelHud.slideIn();
			scoreHud.slideIn();
			timeHud.slideIn();
			hintButton.slideIn();
			swapButton.slideIn();
			pauseShown=true;
			background.clearActions();
			background.addAction(Actions.alpha(1,0.3f));
		}

		/**
		 * Undoes showPanel: slides the panel off to the left, brings the HUD back and dims the
		 * background to dimAlpha.
		 */
		public void hidePanel(){
			app.hideAds();
			app.releaseGame();
			clearActions();
			addAction(Actions.moveTo(-getWidth(),0,0.3f));
			levelHud.slideOut();
			scoreHud.slideOut();
			timeHud.slideOut();
			hintButton.slideOut();
			swapButton.slideOut();
			pauseShown=false;
			background.clearActions();
			background.addAction(Actions.alpha(dimAlpha,0.3f));
		}
	}
	/**
	 * Builds the single screen on the first call; every later call returns the same instance.
	 */
	public static GameScreen getInstance(){
		if(instance==null){
			instance=new GameScreen();
		}
		return instance;
	}

	/**
	 * Owns the FlowBoard and its tile actors, and acts as the PositionProvider that turns a board
	 * cell into stage coordinates for MovingTile.
	 */
	public final class BoardStage extends Stage implements MovingTile.PositionProvider{
		FlowBoard board;
		/**
		 * Cell lists for each match group; after every match, slideCells runs on each group.
		 */
		private Array<Array<CellData>> matchGroups;
		private boolean autoSpawn;
		private float spawnTimerMax;
		private float spawnTimer;
		private boolean autoRotate;
		private float rotateInterval;
		private float rotateTimer;
		private MovingTile selectedTile;
		private float comboTimer;
		private float comboTimerMax;
		private int comboCount;
		private int comboScore;
		 /**
		  * Allowed orientations in degrees for automatic rotation.
		  */
		 int[] rotations=new int[]{0,90,180,270};
		
		public BoardStage(){
			super(app.viewport, app.batch);
		}
		public final int[] getColors() {
			return board.getColors();
		}

		public final void shuffle(){
			board.shuffle();
		}
		
		public final void removeHintPair() {
			board.removeHintPair();
		}

		/**
		 * Resumed level: spawn and rotation timers come from getAutoMatchInterval and
		 * getRotateInterval, and the running score from getComboScore.
		 */
		public final void restoreBoard(FlowBoard newBoard){
			board=newBoard;
			// Listeners from the old board's tiles are dropped before the new MovingTiles
			// register, so only this board's actors are attached to it.
			board.clearListeners();
			boardGroup.clear();
			matchGroups=new Array<Array<CellData>>();
			// Centres the grid: on a 480-wide stage with 6 columns of 64-pixel cells, offsetX is
			// (480 - 384) / 2 = 48.
			boardOffsetX=(boardStage.getWidth()-ballSize*board.height)/2;
			boardOffsetY=(boardStage.getHeight()-ballSize*board.width)/2;
			// Rows run over board.width and columns over board.height. Row 0 draws at the top, so
			// a tile in row r lands at y = offsetY + (width - 1 - r) * ballSize; with 8 rows of 64
			// pixels, row 0 sits 448 above offsetY. A negative grid value leaves the cell empty.
			for(int r=0;r<board.width;r++){
				for(int c=0;c<board.height;c++){
					if(board.grid[r][c]>=0){
						MovingTile tile=new MovingTile(tileBackground, tileRegions.get(board.grid[r][c]),this);
						tile.setRotation(board.rotations[r][c]);
						tile.currentCell=new CellData(r, c);
						board.addListener(tile);
						tile.setPosition(
								boardOffsetX+c*ballSize, 
								boardOffsetY+(board.width-1-r)*ballSize);
						boardGroup.addActor(tile);
					}
				}
			}
			// Each pair group lists flat cell indices split by column count; with 7 columns,
			// index 17 is row 2, column 3. Empty lists are skipped.
			for(int[] cells:level.getPairGroups()){
				if(cells.length>0){
					Array<CellData> matchGroup=new Array<CellData>();
					for(int cell:cells){
						matchGroup.add(new CellData(cell/board.height, cell%board.height));
					}
					matchGroups.add(matchGroup);
				}
			}
			
			//restart combo timer for this level
			comboTimerMax=level.getComboWindow();
			comboTimer=comboTimerMax;
			comboCount=0;

			//restart auto generation, also for next level
			autoSpawn=level.isAutoMatch();
			spawnTimerMax=level.getAutoMatchInterval();
			spawnTimer=spawnTimerMax;

			//restart cell rotation, also for next level
			autoRotate=level.isAutoRotate();
			rotateInterval=level.getRotateInterval();
			rotateTimer=rotateInterval;
			// The score picks up from the saved combo score, which showQuest has already put on
			// the HUD.
			comboScore=level.getComboScore();
			selectedTile=null;
		}
		
		/**
		 * New level: spawn timer from getAutoMatchMax, rotation timer from getRotateMax,
		 * score reset to 0, and the board shuffled after tiles are placed.
		 */
		public final void setBoard(FlowBoard newBoard){
			board=newBoard;
			board.clearListeners();
			boardGroup.clear();
			matchGroups=new Array<Array<CellData>>();
			boardOffsetX=(boardStage.getWidth()-ballSize*board.height)/2;
			boardOffsetY=(boardStage.getHeight()-ballSize*board.width)/2;
			for(int r=0;r<board.width;r++){
				for(int c=0;c<board.height;c++){
					if(board.grid[r][c]>=0){
						MovingTile tile=new MovingTile(tileBackground, tileRegions.get(board.grid[r][c]),this);
						tile.setRotation(board.rotations[r][c]);
						tile.currentCell=new CellData(r, c);
						board.addListener(tile);
						tile.setPosition(
								boardOffsetX+c*ballSize, 
								boardOffsetY+(board.width-1-r)*ballSize);
						boardGroup.addActor(tile);
					}
				}
			}
			for(int[] cells:level.getPairGroups()){
				if(cells.length>0){
					Array<CellData> matchGroup=new Array<CellData>();
					for(int cell:cells){
						matchGroup.add(new CellData(cell/board.height, cell%board.height));
					}
					matchGroups.add(matchGroup);
				}
			}
			
			//restart combo timer for this level
			comboTimerMax=level.getComboWindow();
			comboTimer=comboTimerMax;
			comboCount=0;

			//restart auto generation, also for next level
			autoSpawn=level.isAutoMatch();
			spawnTimerMax=level.getAutoMatchMax();
			spawnTimer=spawnTimerMax;

			//restart cell rotation, also for next level
			autoRotate=level.isAutoRotate();
			rotateInterval=level.getRotateMax();
			rotateTimer=rotateInterval;
			comboScore=0;
			scoreHud.setScore(comboScore);
			// Shuffled only after every tile has been placed and registered as a board listener.
			board.shuffle();
			selectedTile=null;
		}
		
		@Override
		public boolean keyDown (int keyCode){
			// D dumps the grid; during play S and H repeat the swap and hint buttons with the same
			// charge checks.
			if(keyCode==Keys.D){
				if(board!=null)board.dumpGrid();
			}
			else if(keyCode==Keys.S){
				if(playing && swapsLeft>0){
					swapsLeft--;
					swapButton.setValue(swapsLeft);
					boardStage.shuffle();
					app.soundManager.playSound(SoundManager.SoundId.Swap);				
				}
			}
			else if(keyCode==Keys.H){
				if(playing && hintsLeft>0){
					hintsLeft--;
					hintButton.setValue(hintsLeft);
					boardStage.removeHintPair();
				}
			}
			// Passes every key on to the stage so its own listeners still receive it.
			return super.keyDown(keyCode);
		}
		
		@Override
		public Vector2 toStagePosition(CellData cell){
			return new Vector2(boardOffsetX+cell.y*ballSize,
					boardOffsetY+(board.width-1-cell.x)*ballSize);
		}

		@Override
		public void act(float delta){
			// super.act runs actor actions even while paused, so panel and HUD animations keep
			// moving.
			super.act(delta);
			// Everything below runs only while play is running.
			if(playing){
				timeLeft-=delta;
				// When the combo window runs out, comboCount drops to 0 and the next match starts
				// a new chain.
				if(comboTimer>0){
					comboTimer-=delta;
					if(comboTimer<=0){
						comboTimer=0;
						comboCount=0;
					}
				}
				if(autoSpawn){
					//spawn interval moves from offsetX towards offsetY as time runs
					spawnTimerMax=level.getAutoMatchMin()+timeLeft*(level.getAutoMatchMax()-level.getAutoMatchMin())/level.getTimeLimit();
					spawnTimer-=delta;
					if(spawnTimer<=0){
						// The timer reloads before the empty-cell check, so a board with fewer
						// than two empty cells just waits another interval.
						spawnTimer=spawnTimerMax;
						Array<CellData> emptyCells=board.listEmptyCells();
						// Two different empty cells are drawn at random; fillPair gives both the
						// same color and returns its tile index.
						if(emptyCells.size>=2){
							int index=random.nextInt(emptyCells.size);
							CellData c1=emptyCells.get(index);
							emptyCells.removeIndex(index);
							index=random.nextInt(emptyCells.size);
							CellData c2=emptyCells.get(index);
							emptyCells.removeIndex(index);
							
							int colorIndex=board.fillPair(c1, c2, level.isRotatable());
	
							// place tile at c1 and animate
							MovingTile tile1=new MovingTile(tileBackground, tileRegions.get(colorIndex),this);
							tile1.currentCell=new CellData(c1.x,c1.y);
							board.addListener(tile1);
							tile1.setPosition(
									boardOffsetX+c1.y*ballSize, 
									boardOffsetY+(board.width-1-c1.x)*ballSize);
							// Spawned tiles grow from scale 0 to 1 over 0.2 s.
							tile1.setScale(0);
							tile1.setRotation(board.rotations[c1.x][c1.y]);
							tile1.addAction(Actions.scaleTo(1, 1, 0.2f));
							boardGroup.addActor(tile1);
	
							// place tile at c2 and animate
							MovingTile tile2=new MovingTile(tileBackground, tileRegions.get(colorIndex),this);
							tile2.currentCell=new CellData(c2.x,c2.y);
							board.addListener(tile2);
							tile2.setPosition(
									boardOffsetX+c2.y*ballSize, 
									boardOffsetY+(board.width-1-c2.x)*ballSize);
							tile2.setRotation(board.rotations[c2.x][c2.y]);
							tile2.setScale(0);
							tile2.addAction(Actions.scaleTo(1, 1, 0.2f));

							boardGroup.addActor(tile2);
							
							// If this pair filled the last two empty cells, the level ends as
							// BoardFull.
							if(emptyCells.size==0){
								endGame(GameOutcome.EndReason.BoardFull);
							}
						}
					}
				}
				if(autoRotate){
					//rotation interval moves from minScale towards maxScale as time runs
					rotateInterval=level.getRotateMin()+timeLeft*(level.getRotateMax()-level.getRotateMin())/level.getTimeLimit();
					rotateTimer-=delta;
					if(rotateTimer<=0){
						rotateTimer=rotateInterval;

						Array<CellData> coloredCells=board.listColoredCells();
						if(coloredCells.size>0){
							int pick=random.nextInt(coloredCells.size);
							CellData cell=coloredCells.get(pick);
							coloredCells.removeIndex(pick);
							// A random pick that equals the cell's current angle moves to a
							// neighbour, so the cell always turns: at 270 with pick 3 it steps
							// back to 180, and at 0 with pick 0 it steps to 90.
							pick=random.nextInt(rotations.length);
							if(rotations[pick]==board.rotations[cell.x][cell.y]){
								if(pick<rotations.length-1){
									pick++;
								}else{
									pick--;
								}
							}								
							board.setRotation(cell, rotations[pick]);
						}
						
					}
				}
				// Clamped to 0 so the HUD never shows negative time and the equality test below
				// can fire.
				if(timeLeft<0)timeLeft=0;
				timeHud.setTime(timeLeft);
				
				if(timeLeft==0){
					endGame(GameOutcome.EndReason.Timeout);
				}
			}
		}
		
		/**
		 * The playing check makes this run once per level: it sets playing to false, which stops
		 * act and tile input.
		 */
		private void endGame(GameOutcome.EndReason endReason){
			if(playing){
				playing=false;
				
				// Loss without a time bonus: a goal-1 level left uncleared, or a full board, adds
				// only the combo score. The best-score line appears only when an earlier best
				// above 0 exists, and it is read before saveBestScore runs.
				if(level.getGoalType()==1 && !board.isCleared() || endReason==GameOutcome.EndReason.BoardFull){
					int prevBestScore=GameApp.getBestScore();
					score+=comboScore;
					if(prevBestScore>0){
						failPanel.showReason("Your final score: "+score+"\nBest score: "+GameApp.getBestScore());
					}else{
						failPanel.showReason("Your final score: "+score);
					}				
					GameApp.saveBestScore(score);
				}else{
					// Time bonus is 10 per remaining rounded second plus the combo score; 12.6 s
					// and 250 give 130 + 250 = 380. Below getTargetScore it counts as a loss.
					int levelTotal=MathUtils.round(timeLeft)*10+comboScore;
					// With a target of 400, 12.6 s left and 250 combo points, the total is 380, so
					// the level is lost; those 380 points still go into the cumulative score.
					if(levelTotal<level.getTargetScore()){
						int prevBestScore=GameApp.getBestScore();
						score+=levelTotal;
						if(prevBestScore>0){
							failPanel.showReason("Your final score: "+score+"\nBest score: "+GameApp.getBestScore());
						}else{
							failPanel.showReason("Your final score: "+score);
						}				
						GameApp.saveBestScore(score);
					}else{
						score+=levelTotal;
						// The last level in app.getLevels shows the win panel; every other passed
						// level chains straight into the next one.
						if(level.getId()==app.getLevels().size-1){
							winPanel.showResult(score, GameApp.getBestScore());
							GameApp.saveBestScore(score);
						}else{
							final String atlasName;
							// Every 24th level names a chapter atlas: finishing id 23 loads
							// images/chapter1.pack before level 24 starts.
							if(((level.getId()+1)%24)==0){
								atlasName="images/chapter"+(level.getId()+1)/24+".pack";
							}else{
								atlasName=null;
							}
							// Built once so it can run immediately or later from render after an
							// asynchronous load.
							pendingAction=new Runnable(){
								@Override public void run(){
									startLevelWithScore(app.getLevels().get(level.getId()+1), atlasName, score);
									showQuestIfNeeded();
								}
							};
							if(atlasName!=null){
								if(app.assets.isLoaded(atlasName)){
									pendingAction.run();
								}else{
									// Loading is only queued here; render completes it by polling
									// update while the overlay stays up.
									app.assets.load(atlasName, TextureAtlas.class);
									loadingAssets=true;
									loadingOverlay.show(this);
								}
							}else{
								pendingAction.run();
							}
						}
					}
				}
			}
		}

		@Override
		public boolean touchDown(int screenX, int screenY, int pointer, int button){
			// UI listeners get the touch first, and only touches they leave unhandled reach tile
			// selection.
			boolean processed=super.touchDown(screenX, screenY, pointer, button);
			if(processed)return true;
			if(playing){
				Vector2 stageCoord=new Vector2(screenX,screenY);
				stageCoord.set(screenToStageCoordinates(stageCoord));
				// hit returns the topmost touchable actor; the floating score labels return null
				// from hit, so they never block a tile.
				Actor child=hit(stageCoord.x, stageCoord.y, true);
				if(child==null)return false;
				if(!(child instanceof MovingTile)){
					return false;
				}
				// The first tap selects a tile and makes it pulse, and tapping the same tile again
				// deselects it. A different second tile either matches or becomes the new
				// selection.
				if(selectedTile==null){
					selectedTile=(MovingTile)child;
					selectedTile.startPulse();
					app.soundManager.playSound(SoundManager.SoundId.ItemClick);
				}else{
					MovingTile secondTile=(MovingTile)child;
					if(secondTile==selectedTile){
						selectedTile.stopPulse();
						selectedTile=null;
					}else{
						Set<CellData> pathCells=board.findPath(selectedTile.currentCell, secondTile.currentCell);
						// A null set means the two tiles cannot be joined; otherwise both end
						// cells are added so the rings mark the whole route.
						if(pathCells!=null){
							app.soundManager.playSound(SoundManager.SoundId.ItemMatch);				
							pathCells.add(selectedTile.currentCell);
							pathCells.add(secondTile.currentCell);
							
							for(CellData gp:pathCells){
								TaggedImage ring=new TaggedImage(ballRegion);
								ring.setOrigin(ring.getWidth()/2,ring.getHeight()/2);
								ring.setPosition(boardOffsetX+gp.y*ballSize, 
												boardOffsetY+(board.width-1-gp.x)*ballSize);
								overlayGroup.addActor(ring);
								// Each ring waits 0.5 s, then spins, shrinks and fades over 0.7 s,
								// and finally removes itself.
								ring.addAction(Actions.sequence(
										Actions.delay(0.5f),
										Actions.parallel(
												Actions.alpha(0,0.7f),
												Actions.scaleTo(0,0, 0.7f),
												Actions.rotateBy(360, 0.7f)),
										new Action(){
											@Override
											public boolean act(float delta){
												ring.remove();
												return true;
											}
										}
									));
							}
							// selectedTile and secondTile keep their currentCell for removePair and
							// their positions for the effects below.
							board.removeListener(selectedTile);
							board.removeListener(secondTile);
							board.removePair(selectedTile.currentCell, secondTile.currentCell, pathShape);

							// Each burst is centred on its tile, using the tile's position plus
							// its origin.
							ParticleGroupActor pe1=new ParticleGroupActor(particlePool.obtain());
							boardGroup.addActor(pe1);
							pe1.setPosition(selectedTile.getX()+selectedTile.getOriginX(),
											selectedTile.getY()+selectedTile.getOriginY());
							boardGroup.addActor(pe1);
							
							ParticleGroupActor pe2=new ParticleGroupActor(particlePool.obtain());
							boardGroup.addActor(pe2);
							pe2.setPosition(secondTile.getX()+secondTile.getOriginX(),
											secondTile.getY()+secondTile.getOriginY());
							boardGroup.addActor(pe2);
							
							// The first match of a chain counts 1, and each match inside the
							// window adds 1 and reloads the window; points are 10 times the count,
							// so three quick matches give 10, 20 and 30. With a window of 0 or
							// less the count stays at 1.
							if(comboCount==0){
								comboCount=1;
								comboTimer=comboTimerMax;
							}else if(comboTimer>0){
								comboCount++;
								comboTimer=comboTimerMax;
							}

							final ScaledLabel label; 
							if(comboCount>1){
								label=new ScaledLabel("x"+comboCount+": +"+(comboCount*10), new LabelStyle(font, Color.WHITE)){
									@Override
									public Actor hit(float x, float y, boolean touchable){
										return null;
									}
								};
							}else{
								label=new ScaledLabel("+10", new LabelStyle(font, Color.WHITE)){
									@Override
									public Actor hit(float x, float y, boolean touchable){
										return null;
									}
								};
							}
							label.setScale(app.scale(1f));
							label.setPosition(secondTile.getX()+secondTile.getOriginX()-label.getPrefWidth()/2, 
									secondTile.getY()+secondTile.getOriginY()-label.getPrefHeight()/2);
							label.setColor(0.2901961f,0.40392157f,0.38039216f,1);
							boardGroup.addActor(label);
								
							
							// The floating label rises 20 units in 0.5 s and then removes itself.
							label.addAction(Actions.sequence(
									Actions.moveBy(0, 20, 0.5f),
									new Action(){
										@Override
										public boolean act(float delta){
											label.remove();
											return true;
										}
									}
								));
							comboScore+=(comboCount)*10;
							// The HUD shows this level's combo score, not the cumulative score.
							scoreHud.setScore(comboScore);
							// After a match on a board that still has tiles, every match group
							// slides. If no pair is left, a swap is spent automatically; with no
							// swaps, retry levels reshuffle for free and other levels end as
							// NoMove.
							if(!board.isCleared()){
								for(Array<CellData> group:matchGroups){
									
									board.slideCells(group, true, Interpolation.linear);
								}
								
								if(!board.hasPair()){
									if(swapsLeft==0){
										if(level.isRetryAllowed()){
											board.shuffle();
										}else{
											endGame(GameOutcome.EndReason.NoMove);
										}
									}else if(swapsLeft>0){
										swapsLeft--;
										swapButton.setValue(swapsLeft);
										boardStage.shuffle();
										app.soundManager.playSound(SoundManager.SoundId.Swap);				
									}
								}
							}else if(level.getGoalType()==1){
								endGame(GameOutcome.EndReason.Empty);
							}
							
							// The tile actors leave only after the effects and the label have used
							// their positions.
							selectedTile.remove();
							secondTile.remove();
							selectedTile=null;
						}else{
							selectedTile.stopPulse();
							selectedTile=secondTile;
							selectedTile.startPulse();
							app.soundManager.playSound(SoundManager.SoundId.ItemClick);
						}
					}
				}
			}
			return false;
		}
	}
	
	/**
	 * With saveLevel the level state is serialised to JSON and stored through GameApp.saveLevel;
	 * otherwise the stored level is cleared with null. Both paths hide the HUD and panels and move
	 * to the main menu.
	 */
	private void leaveLevel(boolean saveLevel){
		if(saveLevel){
			//put a snapshot of the current level state to preferences
			Json json = new Json(JsonWriter.OutputType.minimal);
			// The snapshot holds the current grid as the overlay, plus rotations, time left, combo
			// score, cumulative score, the current spawn and rotation intervals, hints and swaps;
			// restoreBoard later uses the stored intervals as its timers.
			LevelData snapshot=new LevelData(level, boardStage.getColors(), timeLeft, boardStage.comboScore, score,
					boardStage.spawnTimerMax, boardStage.rotateInterval, boardStage.board.rotations);
			snapshot.setHints(hintsLeft);
			snapshot.setSwaps(swapsLeft);
			snapshot.setOverlay(boardStage.board.grid);
			String jsonLevel=json.toJson(snapshot);
			GameApp.saveLevel(jsonLevel);
		}else{
			GameApp.saveLevel(null);
		}
		levelHud.slideIn();
		scoreHud.slideIn();
		timeHud.slideIn();
		pausePanel.setVisible(false);
		// Cleared directly because the panel is hidden rather than slid back; otherwise onBack
		// would still treat it as open.
		pausePanel.pauseShown=false;
		app.releaseGame();
		winPanel.hideResult();
		failPanel.hideReason();
		// Over 0.75 s the current screen slides right by its own width and fades to half alpha,
		// while the next screen comes in from the left.
		app.transitionTo(MainMenuScreen.getInstance(), new TransitionFactory(){
			@Override
			public Timeline createTransition(Group current, float currentWidth, Group next, float nextWidth){
				// The incoming screen starts half transparent and shifted left by its width.
				next.getColor().a=0.5f;
				next.setX(-nextWidth);
				return Timeline.createSequence().beginParallel()
				.push(Tween.to(current, ActorAccessor.alpha, 0.75f).target(0.5f))
				.push(Tween.to(next, ActorAccessor.alpha, 0.75f).target(1f))
				.push(Tween.to(next, ActorAccessor.xy, 0.75f).target(0f, 0f))
				.push(Tween.to(current, ActorAccessor.xy, 0.75f).target(currentWidth, 0f))
				.end();
			}});
	}

	/**
	 * Slides the pause panel away and sets playing to true, resuming play; the board scales and
	 * fades back in.
	 */
	private void resumeGame(){
		pausePanel.hidePanel();
		boardGroup.clearActions();
		// Undoes pauseGame's shrink and fade of the board.
		boardGroup.addAction(Actions.parallel(Actions.scaleTo(1, 1, 0.3f),Actions.alpha(1f,0.3f)));
		playing=true;
	}

	private void pauseGame(){
		pausePanel.showPanel();
		boardGroup.clearActions();
		// While paused, the board shrinks to nothing and fades out; show resets it.
		boardGroup.addAction(Actions.parallel(Actions.scaleTo(0, 0, 0.3f),Actions.alpha(0f,0.3f)));
		playing=false;
	}
	
	/**
	 * Back key order: ignored while loading; otherwise it closes the quest, then resumes from
	 * pause, then leaves from a result panel, and in any other case pauses.
	 */
	@Override protected void onBack(){
		super.onBack();
		if(!loadingOverlay.isShowing()){
			if(questPanel.isVisible()){
				questPanel.dismissQuest();
			}else if(pausePanel.pauseShown){
				resumeGame();
			}else if(failPanel.isVisible() || winPanel.isVisible()){
				leaveLevel(false);
			}
			else{
				//show pause panel
				pauseGame();
			}
		}
	}
	
	/**
	 * true while play runs; tested by act, touchDown, keyDown, endGame and pause.
	 */
	private boolean playing=false;
	/**
	 * Continues a run into the given level carrying levelScore; resumed stays false. atlasName,
	 * when given, must already be loaded.
	 */
	public GameScreen startLevelWithScore(final LevelData level, String atlasName,int levelScore){
		// Logs the level id as an event parameter before switching.
		Map<String, String> params=new HashMap<String, String>();
		params.put("levelIndex",""+level.getId());
		app.logEvent("marathon",params);

		this.level=level;
		levelActive =true;
		resumed=false;
		score=levelScore;
		// The tile background picks one icon region for each block of 24 levels: ids 0 to 23 use
		// index 0, and ids 24 to 47 use index 1.
		tileBackground=iconRegions.get(level.getId()/24);
		// With a null atlasName the previous background drawable stays in place.
		if(atlasName!=null){
			TextureAtlas chapterAtlas=app.assets.get(atlasName, TextureAtlas.class);
			background.setDrawable(new TextureRegionDrawable(chapterAtlas.findRegion("bg")));
		}
		background.getColor().a=1f;
		return this;
	}

	/**
	 * Resumes a saved level: sets resumed to true, so showQuest and dismissQuest take their
	 * resumed branches; score starts from getScore.
	 */
	public GameScreen resumeLevel(final LevelData level, String atlasName){
		this.level=level;
		levelActive =true;
		resumed=true;
		score=level.getScore();
		tileBackground=iconRegions.get(level.getId()/24);
		if(atlasName!=null){
			TextureAtlas chapterAtlas=app.assets.get(atlasName, TextureAtlas.class);
			background.setDrawable(new TextureRegionDrawable(chapterAtlas.findRegion("bg")));
		}
		background.getColor().a=1f;
		return this;
	}

	@Override public void render(float deltaTime){
		super.render(deltaTime);
		// Polled every frame; AssetManager.update returns true once everything queued has loaded,
		// and then the overlay closes and the level switch runs.
		if(loadingAssets){
			if(app.assets.update()){
				loadingAssets=false;
				loadingOverlay.hide();
				if(pendingAction!=null){
					pendingAction.run();
				}
			}
		}
	}

	@Override
	public void show(){
		super.show();
		app.soundManager.playMusic(SoundManager.MusicId.Bg);
		app.hideAds();
		boardGroup.setVisible(true);
		boardGroup.setScale(1);
		boardGroup.getColor().a=1;
		overlayGroup.setVisible(true);
		pausePanel.setVisible(true);
		pausePanel.setX(-pausePanel.getWidth());
		levelHud.setY(boardStage.getHeight());
		timeHud.setY(boardStage.getHeight());
		scoreHud.setY(boardStage.getHeight());
		hintButton.setScale(0);
		swapButton.setScale(0);
		
		levelHud.slideOut();
		scoreHud.slideOut();
		timeHud.slideOut();
		hintButton.slideOut();
		swapButton.slideOut();
		showQuestIfNeeded();
	}

	@Override
	public void hide(){
		super.hide();
		boardGroup.setVisible(false);
		overlayGroup.setVisible(false);
	}

	private void showQuestIfNeeded(){
		if(levelActive){ 
			questPanel.showQuest();
		}
	}

	/**
	 * The lifecycle pause opens the pause panel only while play is running, so a quest or result
	 * panel stays as it is.
	 */
	@Override public void pause(){
		super.pause();
		if(playing){
			pauseGame();
		}
	}

	@Override
	public Stage getStage(){
		return boardStage;
	}
}
