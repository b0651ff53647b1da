/*
 * Base for screens that render a scene2d Stage supplied by the subclass through getStage. render
 * advances and draws that stage, and show sends input to it through a multiplexer. A private stage
 * catches BACK and ESCAPE and calls onBack, which subclasses override. dispose releases only that
 * private stage.
 */
package app.game;

import app.assets.GameApp;

import com.badlogic.gdx.Gdx;
import com.badlogic.gdx.Input.Keys;
import com.badlogic.gdx.InputMultiplexer;
import com.badlogic.gdx.Screen;
import com.badlogic.gdx.scenes.scene2d.Stage;

/**
 * 带有舞台的屏幕
 * @see #getStage()
 */
public abstract class BaseScreen implements Screen {
    protected GameApp app = GameApp.getInstance();
    /**
     * Used only for key handling: BACK or ESCAPE calls onBack and consumes the event, and every
     * other key gets the normal stage handling.
     */
    private Stage stage = new Stage() {
		@Override
		public final boolean keyDown(int keyCode) {
			  if (keyCode == Keys.BACK || keyCode == Keys.ESCAPE) {
				  onBack();
				  return true;
			  }
			return super.keyDown(keyCode);
		}
	};
	
	private InputMultiplexer inputMultiplexer = new InputMultiplexer();

	@Override
	public void render(float delta) {
		getStage().act(delta);
		getStage().draw();
	}

	/**
	 * 按下后退键时触发
	 */
	protected void onBack()
	{
	}
	
	@Override
	public void resize(int width, int height) {
		
	}

	@Override
	public void show() {
		// Cleared first so that repeated show calls do not stack duplicate processors; the private
		// stage goes ahead of getStage so it sees the back keys first.
		inputMultiplexer.clear();
		inputMultiplexer.addProcessor(stage);
		inputMultiplexer.addProcessor(getStage());
		Gdx.input.setInputProcessor(inputMultiplexer);
		// Makes the device back key reach the stage as Keys.BACK instead of being handled by the
		// system.
		Gdx.input.setCatchBackKey(true);
	}

	@Override
	public void hide() {
		
	}

	@Override
	public void pause() {
		
	}

	@Override
	public void resume()
	{
	}
	
	@Override
	public void dispose() {
		stage.dispose();
	}
	
	/**
	 * 获得用于渲染的舞台.
	 * <p>返回值用于确定键盘和鼠标事件输入到哪个场景。
	 * @return 场景
	 */
	public abstract Stage getStage();
}
