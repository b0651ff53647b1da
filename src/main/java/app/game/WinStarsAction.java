package app.game;

import com.badlogic.gdx.scenes.scene2d.Action;

/**
 * Runs once after the win panel slides in: the first starCount stars start transparent at scale 3,
 * the rest are hidden; starCount is fixed at 3.
 */
final class WinStarsAction extends Action{
	final GameScreen.WinPanel panel;
	private final int starCount;
	
	WinStarsAction(GameScreen.WinPanel panel){
		this.panel=panel;
		this.starCount=3;
	}

	@Override public final boolean act(float delta){
		a.a.c starAnim=a.a.c.q().s();
		for(int i=0;i<panel.starButtons.length;i++){
			if(i<starCount){
				panel.starButtons[i].setVisible(true);
				panel.starButtons[i].getColor().a=0f;
				panel.starButtons[i].setScale(3f);
				starAnim.a(a.a.c.q().s()
					.a(a.a.d.a(panel.starButtons[i], 3, 0.5f).a(1f,1f))
					.a(a.a.d.a(panel.starButtons[i], 5, 0.5f).d(1f))
					.t()
					.a(panel.starButtons[i])
					.a(new StarEffectListener(this))
					.a(0.2f*i));
			}else{
				panel.starButtons[i].setVisible(false);
			}
		}
		// Relies on GameScreen.instance already being set.
		starAnim.t().a(GameScreen.instance.app.onFinished);
		return true;
	}
	
}
