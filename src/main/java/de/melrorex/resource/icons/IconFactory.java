package de.melrorex.resource.icons;

import de.melrorex.singleton.Inject;
import de.melrorex.singleton.Singleton;
import de.melrorex.ui.style.Styles;

import javafx.scene.Node;
import javafx.scene.image.Image;
import javafx.scene.image.ImageView;

/**
 * Factory for creating Icons for UI Elements.<br/>
 * Create Icon-Types from {@link DefaultIcons}.<br/>
 */
@Singleton
public final class IconFactory {
	
	@Inject
	private Styles styles;
	
	/**
	 * Private constructor: instances come only from the container.
	 */
	private IconFactory() {}
	
	/**
	 * Creates an UI-Element withe the Icon visualized
	 * @param image the Icon
	 * @param imageSize the width and height of this Element
	 * @param iconColor the stylecolor of this Element
	 * @return an new Icon UI Element
	 */
	public Node create(DefaultIcons image,int imageSize,IconColors iconColor) {
		// PIXEL gives an ImageView, SVG_PATH a Region shaped by the path; iconColor affects SVG
		// icons only.
		switch (image.getIconFormat()) {
		case PIXEL:
			return new ImageView(createIcon(image,imageSize));
	
		case SVG_PATH:
			// A new loader is made on each call, so the SVG file is read again every time.
			return new SVGLoader().get(image,imageSize,iconColor);
	
		// Reached only if IconFormat gains a constant not handled above.
		default:
			throw new IllegalArgumentException(image.getIconFormat()+" is not know and cant build JavaFx UI Component.");
		}
	}
	
	/**
	 * Creates an UI-Element withe the Icon visualized
	 * @param image the Icon
	 * @param imageSize the width and height of this Element
	 * @see #create(DefaultIcons, int, IconColors)<br/>
	 *    uses {@link IconColors#Default}
	 * @return an new Icon UI Element
	 */
	public Node create(DefaultIcons image,int imageSize) {
		return create(image, imageSize, IconColors.Default);
	}
	
	/**
	 * Creates an UI-Element withe the Icon visualized
	 * @param image the Icon
	 * @see #create(DefaultIcons, int, IconColors)<br/>
	 *    imageSize = 32<br/>
	 *    uses {@link IconColors#Default}
	 * @return an new Icon UI Element
	 */
	public Node create(DefaultIcons image) {
		return create(image, 32, IconColors.Default);
	}
	
	/**
	 * Creates an UI-Element from an SVG image on the classpath, such as the SVGs of DefaultImages.
	 * @param location the classpath location of the SVG file
	 * @param imageSize the width and height of this Element
	 * @return an new Icon UI Element
	 */
	public Node createSVG(String location,int imageSize) {
		return new SVGLoader().get(location, imageSize, IconColors.Default);
	}
	
	/**
	 * Scales to size by size without keeping the aspect ratio and without smoothing.
	 */
	public Image createIcon(DefaultIcons imageLocation,int size) {
		return new Image(getClass().getResource(imageLocation.getLocation()).toExternalForm(), size, size, false, false);
	}
}
