package com.draleza.eateries.library;

import java.io.StringReader;
import java.util.ArrayList;

import javax.xml.parsers.DocumentBuilderFactory;

import org.w3c.dom.Document;
import org.w3c.dom.Element;
import org.w3c.dom.NodeList;
import org.xml.sax.InputSource;

import android.content.Context;

import com.draleza.eateries.R;
import com.draleza.eateries.Step;
import com.google.android.gms.maps.model.LatLng;

/**
 * Asks the Directions service (XML output) for a route and reads its points and steps.
 */
public class GMapV2Direction {

	/**
	 * The route from (fromLat, fromLng) to (toLat, toLng); mode is "driving" or "walking".
	 */
	public Document getDocument(Context context, double fromLat, double fromLng, double toLat, double toLng,
			String mode, String language) throws Exception {
		RestClient client = new RestClient(context.getString(R.string.directions_url));
		client.AddParam("origin", fromLat + "," + fromLng);
		client.AddParam("destination", toLat + "," + toLng);
		client.AddParam("sensor", "false");
		client.AddParam("units", "metric");
		client.AddParam("mode", mode);
		client.AddParam("language", language);
		client.Execute(RestClient.RequestMethod.GET);
		// A failed request leaves the body null and this throws, so callers get an exception
		// rather than an empty route.
		return DocumentBuilderFactory.newInstance().newDocumentBuilder()
				.parse(new InputSource(new StringReader(client.getResponse())));
	}

	/**
	 * The points to draw: each step's start, its decoded polyline, then its end.
	 */
	public ArrayList<LatLng> getDirection(Document doc) {
		ArrayList<LatLng> points = new ArrayList<LatLng>();
		// Matches every descendant in document order, so steps of all legs are taken in sequence.
		NodeList steps = doc.getElementsByTagName("step");
		for (int i = 0; i < steps.getLength(); i++) {
			Element step = (Element) steps.item(i);
			points.add(getLatLng(step, "start_location"));
			// The end of one step and the start of the next are both added, so neighbouring points
			// can repeat.
			points.addAll(decodePoly(getText(step, "points")));
			points.add(getLatLng(step, "end_location"));
		}
		return points;
	}

	public ArrayList<Step> getInstructions(Document doc) {
		ArrayList<Step> instructions = new ArrayList<Step>();
		NodeList steps = doc.getElementsByTagName("step");
		for (int i = 0; i < steps.getLength(); i++) {
			Element step = (Element) steps.item(i);
			// distance and duration each hold a value and a text; the text is shown
			instructions.add(new Step(getText(step, "html_instructions"),
					getText((Element) step.getElementsByTagName("distance").item(0), "text"),
					getText((Element) step.getElementsByTagName("duration").item(0), "text")));
		}
		return instructions;
	}

	private String getText(Element parent, String tag) {
		// First match among descendants; an absent tag throws NullPointerException.
		return parent.getElementsByTagName(tag).item(0).getTextContent();
	}

	private LatLng getLatLng(Element parent, String tag) {
		Element location = (Element) parent.getElementsByTagName(tag).item(0);
		return new LatLng(Double.parseDouble(getText(location, "lat")), Double.parseDouble(getText(location, "lng")));
	}

	/**
	 * Decodes Google's encoded polyline: per point, the lat then lng delta from the previous
	 * point, in 1e-5 degrees, as 5-bit chunks offset by 63 with bit 0x20 meaning "more follows".
	 */
	private ArrayList<LatLng> decodePoly(String encoded) {
		ArrayList<LatLng> poly = new ArrayList<LatLng>();
		// lat and lng accumulate across the whole string: each pair is a delta from the point
		// before.
		int index = 0, lat = 0, lng = 0;
		// An empty string gives an empty list; a string cut mid-point throws
		// StringIndexOutOfBoundsException.
		while (index < encoded.length()) {
			int[] delta = new int[2];
			for (int k = 0; k < 2; k++) {
				int b, shift = 0, result = 0;
				do {
					// Chunks come least significant first; e.g. char '?' is 63, giving b = 0, a
					// final chunk of value 0.
					b = encoded.charAt(index++) - 63;
					result |= (b & 0x1f) << shift;
					shift += 5;
				} while (b >= 0x20);
				// The low bit carries the sign: result 3 gives ~1 = -2, result 4 gives 2.
				delta[k] = (result & 1) != 0 ? ~(result >> 1) : (result >> 1);
			}
			lat += delta[0];
			lng += delta[1];
			// Back to degrees: e.g. lat 2102850 gives 21.0285.
			poly.add(new LatLng(lat / 1E5, lng / 1E5));
		}
		return poly;
	}
}
