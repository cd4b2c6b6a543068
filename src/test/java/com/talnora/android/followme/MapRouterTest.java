package com.talnora.android.followme;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;

import android.content.Context;

import com.talnora.android.followme.DataTypes.Booth;
import com.talnora.android.followme.DataTypes.MapRoute;
import com.talnora.android.followme.DataTypes.MapRouteNode;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class MapRouterTest {

	private static Booth booth(Context ctx, String serverId) {
		return Booth.getBoothMatching(ctx, "WHERE serverId = ?", new String[] { serverId });
	}

	@Test
	public void theRouteTakesTheCheapestWayAndNoneJoinsUnconnectedBooths() {
		Context ctx = SampleShow.sync();
		// Routes are reloaded after this sync, so the router uses the freshly synced show.
		MapRouter.reloadRoutes();

		// rp1 to rp3 directly is the shortest line, but its weight of 3 makes the way through rp2
		// cheaper; the way through rp4 is longer.
		MapRoute route = MapRouter.routeFromBooth(ctx, booth(ctx, "1"), booth(ctx, "3"));
		List<String> stops = new ArrayList<String>();
		for (MapRouteNode node : route.points) {
			stops.add(node.serverId + "@" + node.placeServerId);
		}
		// The first and last stops have no server id: they are the booths' centres, not route
		// points, and all stops are on place 1.
		assertEquals(Arrays.asList("null@1", "rp1@1", "rp2@1", "rp3@1", "null@1"), stops);
		// The route starts and ends at the booths' centres.
		assertEquals(200f, route.points.get(0).point.coordinateX, 0.01f);
		assertEquals(175f, route.points.get(0).point.coordinateY, 0.01f);
		// Index 4 is booth 3's centre, the route's end.
		assertEquals(800f, route.points.get(4).point.coordinateX, 0.01f);

		// Hall B's route point has no connection to Exhibit Hall A's.
		assertNull(MapRouter.routeFromBooth(ctx, booth(ctx, "1"), booth(ctx, "5")));
	}
}
