package com.draleza.eateries.library;

import static org.junit.Assert.assertEquals;

import java.io.StringReader;
import java.util.ArrayList;

import javax.xml.parsers.DocumentBuilderFactory;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.w3c.dom.Document;
import org.xml.sax.InputSource;

import com.draleza.eateries.Step;
import com.google.android.gms.maps.model.LatLng;

/**
 * The route read from a Directions XML answer: per step its start, decoded polyline and end;
 * the steps' instruction, distance and duration texts (not the leg's).
 */
@RunWith(RobolectricTestRunner.class)
public class GMapV2DirectionTest {

	private static String step(String start, String end, String points, String html, String dist, String dur) {
		return "<step><travel_mode>DRIVING</travel_mode><start_location>" + start + "</start_location><end_location>" + end
				+ "</end_location><polyline><points>" + points + "</points></polyline><duration><value>60</value><text>" + dur
				+ "</text></duration><html_instructions>" + html + "</html_instructions><distance><value>500</value><text>"
				+ dist + "</text></distance></step>";
	}

	@Test
	public void readsPointsAndSteps() throws Exception {
		String xml = "<DirectionsResponse><status>OK</status><route><leg>"
				// Google's documented example polyline: (38.5,-120.2) (40.7,-120.95) (43.252,-126.453)
				+ step("<lat>38.5</lat><lng>-120.2</lng>", "<lat>43.252</lat><lng>-126.453</lng>", "_p~iF~ps|U_ulLnnqC_mqNvxq`@",
						"Head &lt;b&gt;north&lt;/b&gt;", "0.5 km", "1 min")
				+ step("<lat>43.252</lat><lng>-126.453</lng>", "<lat>43.3</lat><lng>-126.5</lng>", "", "Turn left", "1.2 km", "3 mins")
				+ "<duration><value>240</value><text>4 mins</text></duration><distance><value>1700</value><text>1.7 km</text></distance>"
				+ "<start_address>A</start_address><end_address>B</end_address></leg></route></DirectionsResponse>";
		Document doc = DocumentBuilderFactory.newInstance().newDocumentBuilder().parse(new InputSource(new StringReader(xml)));
		GMapV2Direction md = new GMapV2Direction();

		ArrayList<LatLng> points = md.getDirection(doc);
		double[][] expected = { { 38.5, -120.2 }, { 38.5, -120.2 }, { 40.7, -120.95 }, { 43.252, -126.453 },
				{ 43.252, -126.453 }, { 43.252, -126.453 }, { 43.3, -126.5 } };
		assertEquals(expected.length, points.size());
		for (int i = 0; i < expected.length; i++) {
			assertEquals(expected[i][0], points.get(i).latitude, 1e-9);
			assertEquals(expected[i][1], points.get(i).longitude, 1e-9);
		}

		ArrayList<Step> steps = md.getInstructions(doc);
		assertEquals(2, steps.size());
		assertEquals("Head <b>north</b>", steps.get(0).getInstruction());
		assertEquals("0.5 km", steps.get(0).getDistance());
		assertEquals("1 min", steps.get(0).getDuration());
		assertEquals("Turn left", steps.get(1).getInstruction());
		assertEquals("3 mins", steps.get(1).getDuration());
	}
}
