/*
 * Draws an SVG icon as a JavaFX Region whose shape is the path data of the file's single path
 * element. get reads the path through readSVGPathString, sets a fixed square size and applies the
 * color through Styles. Any failure is logged and an empty Region is returned, so callers always
 * get a node.
 */
package de.melrorex.resource.icons;

import de.melrorex.singleton.Container;
import de.melrorex.singleton.Inject;
import de.melrorex.ui.style.Styles;

import java.util.logging.Level;
import java.util.logging.Logger;

import javafx.scene.layout.Region;
import javafx.scene.shape.SVGPath;

import javax.xml.parsers.DocumentBuilderFactory;

import org.w3c.dom.Document;
import org.w3c.dom.Element;
import org.w3c.dom.NodeList;

final class SVGLoader {
	
	private final static Logger LOG = Logger.getLogger(SVGLoader.class.getName()); 
	
	@Inject
	private Styles styles;
	
	/**
	 * Built with new rather than by the container, so injection is requested here; without it
	 * styles would be null when get runs.
	 */
	SVGLoader() {
		Container.inject(this);
	}
	
	Region get(DefaultIcons svg,int size,IconColors color) {
		return get(svg.getLocation(),size,color);
	}
	
	/**
	 * Min, preferred and max size are all set, so a layout cannot stretch or shrink the icon.
	 */
	Region get(String location,int size,IconColors color) {
		try {
			SVGPath path = new SVGPath();
			path.setContent(readSVGPathString(location));
			Region r = new Region();
			r.setShape(path);
			r.setPrefSize(size,size);
			r.setMinSize(size,size);
			r.setMaxSize(size,size);
			styles.setStyle(r,color);
			
			return r;
		}catch (Exception e) {
			LOG.log(Level.SEVERE,e.getMessage(),e);
		}
		
		// The fallback Region has no shape or size, so a broken icon takes up no visible space.
		return new Region();
	}

	private String readSVGPathString(String location) throws Exception {
		try {
			DocumentBuilderFactory factory = DocumentBuilderFactory.newInstance();
			// no external entities or DTDs are resolved while parsing
			factory.setFeature("http://xml.org/sax/features/external-general-entities", false);
			factory.setFeature("http://xml.org/sax/features/external-parameter-entities", false);
			factory.setFeature("http://apache.org/xml/features/nonvalidating/load-external-dtd", false);
			factory.setExpandEntityReferences(false);
			// A missing resource gives a null stream, which makes parse throw and leads to the
			// fallback in get.
			Document doc = factory.newDocumentBuilder().parse(getClass().getResourceAsStream(location));
			NodeList list = doc.getElementsByTagName("path");
			// Zero or several path elements are refused, for example an icon drawn from two paths.
			if (list == null || list.getLength() != 1) {
				throw new Exception(location+" Wrong SVG File Format. Only SVG-Path File Format can read (https://www.w3schools.com/graphics/svg_path.asp).");
			}
			
			return ((Element)list.item(0)).getAttribute("d");
		}catch (Exception e) {
			LOG.log(Level.SEVERE,e.getMessage(),e);
			// The exception is passed on after logging so get can return its empty Region.
			throw e;
		}
	}
}
