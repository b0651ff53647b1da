package app.assets;

import com.badlogic.gdx.assets.loaders.FileHandleResolver;
import com.badlogic.gdx.files.FileHandle;

/**
 * Resolves file names through the given resolver; the assets come in one resolution.
 */
public final class ResolutionResolver implements FileHandleResolver {
	private final FileHandleResolver resolver;

	public ResolutionResolver(FileHandleResolver resolver) {
		this.resolver = resolver;
	}

	@Override
	public FileHandle resolve(String fileName) {
		return resolver.resolve(fileName);
	}
}
