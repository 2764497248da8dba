/*
 * Groups map pins whose on-screen positions lie within a pixel limit of each other into cluster
 * pins. Each pin is projected to screen pixels once and cached in a map keyed by pin. clusterize
 * repeatedly finds two checkpoints that are each other's nearest neighbour within the limit,
 * replaces them with a merged cluster and its fresh projection, and restarts the scan, until
 * needClustering finds no pin with a neighbour in range. The returned list mixes untouched pins
 * and clusters.
 */
package com.garvaro.util;

import android.graphics.Point;
import android.util.Log;

import com.google.android.maps.GeoPoint;
import com.google.android.maps.MapView;
import com.garvaro.dto.MapPin;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

public class PathFinder {
	public static List<MapPin> clusterize(MapView map,
			List<MapPin> pinList, double limit) {
        long startTime = System.currentTimeMillis();
		Log.e("Pins: ", "" + pinList.size());
		List<MapPin> checkpoints = new ArrayList<MapPin>();
		checkpoints.addAll(pinList);
		// Numbers clusters from 0 within one call and becomes each new cluster's id.
		int clusterCount = 0; // count of clusters
		HashMap<MapPin, Point> projections = new HashMap<MapPin, Point>(
				pinList.size());
		Point proj;
		for (MapPin pin : pinList) {
			proj = getPinProjection(map, pin);
			projections.put(pin, proj);
		}
		while (needClustering(map, checkpoints, limit, projections)) {
			for (int i = 0; i < checkpoints.size(); i++) {
				MapPin currentCheckpoint = checkpoints.get(i);
				MapPin nearestCheckpoint = getNearestCheckpoint(map,
						currentCheckpoint, checkpoints, limit, projections);
				if (nearestCheckpoint == null) {
					continue;
				}
				MapPin nearestToNearest = getNearestCheckpoint(map,
						nearestCheckpoint, checkpoints, limit, projections);
				// Merging only mutual nearest neighbours pairs the closest pins first instead of
				// joining a pin to a neighbour that is closer to some other pin.
				if (nearestToNearest.equals(currentCheckpoint)) {
					MapPin cluster = getCluster(currentCheckpoint,
							nearestCheckpoint, clusterCount);
					clusterCount++;
					checkpoints.remove(currentCheckpoint);
					checkpoints.remove(nearestCheckpoint);
					projections.remove(currentCheckpoint);
					projections.remove(nearestCheckpoint);
					proj = getPinProjection(map, cluster);
					projections.put(cluster, proj);
					checkpoints.add(cluster);
					// The list was just modified, so the inner scan stops and the outer loop
					// restarts it from the top.
					break;
				}
			}
		}
        Log.e("End cluster time: ", "" + (System.currentTimeMillis() - startTime));

		return checkpoints;
	}

	private static boolean needClustering(MapView map,
			List<MapPin> checkpoints, double limit,
			Map<MapPin, Point> projections) {
		boolean needClusterize = false;
		for (MapPin pin : checkpoints) {
			if (getNearestCheckpoint(map, pin, checkpoints, limit,
					projections) != null) {
				needClusterize = true;
				break;
			}
		}
		return needClusterize;
	}

	// TODO: Optimise clustering method!
	private static MapPin getCluster(MapPin first, MapPin second,
			int clusterCount) {
		MapPin cluster = new MapPin();
		// Existing clusters contribute their member pins rather than themselves, so a cluster's
		// pin list stays flat and its weight counts the original pins.
		if (first.getType().equals("cluster")) {
			cluster.getPins().addAll(first.getPins());
		} else {
			cluster.getPins().add(first);
		}
		if (second.getType().equals("cluster")) {
			cluster.getPins().addAll(second.getPins());
		} else {
			cluster.getPins().add(second);
		}
		cluster.setWeight(cluster.getPins().size());
		cluster.setCluster_id(clusterCount);
		// The new position is the weight-averaged centre: weights 1 at latitude 10 and 3 at
		// latitude 14 give (10*1 + 14*3) / 4 = 13.
		double averageLongitude = (first.getLongitude() * first.getWeight()
				+ second.getLongitude() * second.getWeight())
				/ (first.getWeight() + second.getWeight());
		double averageLatitude = (first.getLatitude() * first.getWeight() + second
				.getLatitude() * second.getWeight())
				/ (first.getWeight() + second.getWeight());
		cluster.setLatitude(averageLatitude);
		cluster.setLongitude(averageLongitude);
		cluster.setType("cluster");
		return cluster;
	}

	private static MapPin getNearestCheckpoint(MapView map,
			MapPin checkpoint, List<MapPin> checkpoints, Double limit,
			Map<MapPin, Point> projections) {
		Double minDistance = null, currDistance = null;
		Integer nearestCheckpointIndex = null;
		Point checkPointProj = projections.get(checkpoint);
		if (checkPointProj == null)
			return null;
		Point itsProj;
		for (int i = 0; i < checkpoints.size(); i++)
			if (!checkpoints.get(i).equals(checkpoint)) {
				itsProj = projections.get(checkpoints.get(i));
				if (itsProj != null) {
					currDistance = getDistance(checkPointProj.x, checkPointProj.y,
							itsProj.x, itsProj.y);
					// The limit is inclusive, and on equal distances the earliest pin in the list
					// wins because a later one must be strictly closer to replace it.
					if (currDistance <= limit) {
						if (minDistance == null) {
							minDistance = currDistance;
							nearestCheckpointIndex = i;
						} else if (currDistance < minDistance) {
							minDistance = currDistance;
							nearestCheckpointIndex = i;
						}
					}
				}
			}
		return (minDistance == null) ? null : checkpoints
				.get(nearestCheckpointIndex);
	}

	private static double getDistance(int x1, int y1, int x2, int y2) {
		return Math.sqrt((x1 - x2) * (x1 - x2) + (y1 - y2) * (y1 - y2));
	}

	private static Point getPinProjection(MapView map, MapPin mapPin) {
        // GeoPoint takes microdegrees, so degrees are scaled by a million and truncated: latitude
        // 52.5 becomes 52500000.
        int dLatitude = (int) (mapPin.getLatitude()*1000000);
        int dLongitude = (int) (mapPin.getLongitude()*1000000);
		GeoPoint newGeoPoint = new GeoPoint(dLatitude,dLongitude);
		return map.getProjection().toPixels(newGeoPoint, null);
	}

}
