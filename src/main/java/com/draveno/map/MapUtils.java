/*
 * Static map helpers that convert decimal-degree Coordinate2D values to and from microdegree
 * GeoPoints, measure distances with Location.distanceBetween, and format distances as localized
 * text. Other helpers spread out crowded coordinates and fit a MapView to a region.
 * getSparseCoordinateList uses getMinDistance and getRandomCoordinate, and getMinDistance in turn
 * uses the Coordinate2D distance overload. getSpanRegion builds a GeoRegion that setRegion then
 * clamps and applies to a MapView. The class holds only constants and no mutable state.
 */
package com.draveno.map;

import android.content.Context;
import android.content.Intent;
import android.location.Location;
import android.net.Uri;

import com.google.android.maps.GeoPoint;
import com.google.android.maps.MapView;
import com.draveno.R;
import com.draveno.util.MathUtils;
import com.draveno.util.StringUtils;

import java.util.ArrayList;

public class MapUtils {
  private static final String TAG = "com.foobar" + ".map.MapUtils";

  /**
   * Scale between decimal degrees and the integer microdegrees stored by GeoPoint: 1 degree equals
   * 1,000,000.
   */
  public static final int GeoPoint_Latitude_Longitude_Converstion_1E6 = 1000000;

  // Map Constants
  public static final double kMapUtils_REGION_SPAN_DEFAULT_DELTA = 0.01;

  /**
   * Smallest span in degrees that getSpanRegion and setRegion allow; it is also the span used for
   * empty and single-point regions.
   */
  public static final double kMapUtils_REGION_SPAN_MINIMUM_DELTA = 0.005;

  public static final int kMapUtils_SparseCoordinateArray_Default_Step_Number = 20;

  public static final int kMapUtils_SparseCoordinateArray_Default_Step_Interval_in_meter = 20;

  /**
   * getSparseCoordinateList multiplies a meter count by this factor to get a step in degrees, so
   * 20 becomes 0.0002.
   */
  public static final double kMapUtils_SparseCoordinateArray_Step_Interval_in_DecimalDegree_per_meter = 0.00001;

  public static final String GOOGLE_MAP_API_KEY = "YOUR_GOOGLE_MAPS_API_KEY";

  public static GeoPoint getGeoPoint( final double latitude, final double longitude ) {
    // Casting truncates toward zero, so a latitude of 39.9288999 becomes 39928899 microdegrees.
    final GeoPoint geoPoint = new GeoPoint( (int) ( latitude * GeoPoint_Latitude_Longitude_Converstion_1E6 ), (int) ( longitude * GeoPoint_Latitude_Longitude_Converstion_1E6 ) );

    return geoPoint;
  }

  public static GeoPoint getGeoPoint( final Coordinate2D coordinate ) {

    // Unlike the primitive overload, this one accepts null and returns null.
    if ( coordinate == null ) {
      return null;
    }

    final GeoPoint geoPoint = new GeoPoint( (int) ( coordinate.getLatitude() * GeoPoint_Latitude_Longitude_Converstion_1E6 ), (int) ( coordinate.getLongitude() * GeoPoint_Latitude_Longitude_Converstion_1E6 ) );

    return geoPoint;
  }

  public static Coordinate2D getCoordinate( final GeoPoint geoPoint ) {
    // Multiplying by 1.0 forces double division; integer division would drop the fraction, so
    // 39928890 would become 39 instead of 39.92889.
    final double latitude = geoPoint.getLatitudeE6() * 1.0 / GeoPoint_Latitude_Longitude_Converstion_1E6;
    final double longitude = geoPoint.getLongitudeE6() * 1.0 / GeoPoint_Latitude_Longitude_Converstion_1E6;

    return new Coordinate2D( latitude, longitude );
  }

  public static String getMapUri( final double latitude, final double longitude ) {
    final StringBuilder strBuilder = new StringBuilder();
    // Produces a geo URI such as "geo:39.92889,116.3883", using Java's default formatting for
    // doubles.
    strBuilder.append( "geo:" ).append( latitude ).append( "," ).append( longitude );

    return strBuilder.toString();
  }

  public static void showMap( final Context context, final double latitude, final double longitude ) {
    try {

      final Intent myIntent = new Intent( Intent.ACTION_VIEW, Uri.parse( getMapUri( latitude, longitude ) ) );
      // If the intent cannot be started, including when no activity handles geo URIs, the
      // exception is swallowed and the call does nothing.
      context.startActivity( myIntent );
    } catch ( final Exception e ) {

    }
  }

  /**
   * Longitude comes first in this signature, but Location.distanceBetween takes latitude first, so
   * the call below swaps each pair.
   */
  public static float getDistanceBetween( final double aLongitude1, final double aLatitude1, final double aLongitude2, final double aLatitude2 ) {
    float distance = -1;

    try {
      // distanceBetween writes the distance in meters into results[0] and the bearings into later
      // slots when the array is long enough.
      final float[] results = new float[5];
      Location.distanceBetween( aLatitude1, aLongitude1, aLatitude2, aLongitude2, results );
      final float lResult = results[0];
      distance = results [0];
    } catch ( final IllegalArgumentException e ) {
      // distance stays -1
    }
    // A result of -1 marks a failed measurement; getRelativeDistance turns any negative value into
    // null.
    return distance;
  }

  public static float getDistanceBetween( final Coordinate2D coordinate1, final Coordinate2D coordinate2 ) {
    float distance = 0f;
    // If either coordinate is null, the result is 0 rather than -1.
    if ( coordinate1 != null && coordinate2 != null ) {
      final double aLongitude1 = coordinate1.getLongitude();
      final double aLatitude1 = coordinate1.getLatitude();
      final double aLongitude2 = coordinate2.getLongitude();
      final double aLatitude2 = coordinate2.getLatitude();
      distance = getDistanceBetween( aLongitude1, aLatitude1, aLongitude2, aLatitude2 );
    }
    return distance;
  }

  public static float getDistanceBetween( final GeoPoint geoPoint1, final GeoPoint geoPoint2 ) {
    float distance = 0f;
    if ( geoPoint1 != null && geoPoint2 != null ) {
      // Each microdegree value is converted back to degrees, as getCoordinate does, before the
      // double overload measures the distance.
      final double aLongitude1 = geoPoint1.getLongitudeE6() * 1.0 / GeoPoint_Latitude_Longitude_Converstion_1E6;
      final double aLatitude1 = geoPoint1.getLatitudeE6() * 1.0 / GeoPoint_Latitude_Longitude_Converstion_1E6;
      final double aLongitude2 = geoPoint2.getLongitudeE6() * 1.0 / GeoPoint_Latitude_Longitude_Converstion_1E6;
      final double aLatitude2 = geoPoint2.getLatitudeE6() * 1.0 / GeoPoint_Latitude_Longitude_Converstion_1E6;
      distance = MapUtils.getDistanceBetween( aLongitude1, aLatitude1, aLongitude2, aLatitude2 );
    }
    return distance;
  }

  /*
   * Get the relative distance for a given the distance in meters. Returns null
   * for a negative distance.
   * 
   * @param distanceInMeter
   * @return
   */
  public static String getRelativeDistance( final float distanceInMeter ) {
    String displayDistance = null;
    // This also covers the -1 failure value from getDistanceBetween.
    if ( distanceInMeter < 0 ) {
      return displayDistance;
    }

    // A factor of 1 leaves the distance in meters.
    final float unitConversionFactor = 1.0f;
    float adjustedDistance = distanceInMeter / unitConversionFactor;

    final StringBuilder distanceBuilder = new StringBuilder();

    // Anything under 10 m is shown as the fixed text for "less than 10" meters; for example, 3.2 m
    // gives Distance_Less_Than, " ", 10, Distance_In_Meters, " ", Distance_Away, with no space
    // added between the number and the unit.
    if ( adjustedDistance < 10 ) { // < 10 meters
      adjustedDistance = 10;
      displayDistance = distanceBuilder.append( StringUtils.getLocalizedString( R.string.Distance_Less_Than ) )
          .append( " " ).append( Math.round( adjustedDistance ) )
          .append( StringUtils.getLocalizedString( R.string.Distance_In_Meters ) ).append( " " )
          .append( StringUtils.getLocalizedString( R.string.Distance_Away ) ).toString();
    } else if ( adjustedDistance < 1000 ) { // about xxx meter
      // From 10 m up to but not including 1000 m, the value is rounded to the nearest meter, so
      // 456.6 m shows as 457.
      displayDistance = distanceBuilder.append( StringUtils.getLocalizedString( R.string.Distance_About ) )
          .append( " " ).append( Math.round( adjustedDistance ) )
          .append( StringUtils.getLocalizedString( R.string.Distance_In_Meters ) ).append( " " )
          .append( StringUtils.getLocalizedString( R.string.Distance_Away ) ).toString();
    } else { // 1000 meters and above, round into km

      // This branch only runs for 1000 m or more, so the quotient is at least 1 and the "about 1
      // km" case below is reached only at exactly 1000 m.
      adjustedDistance = adjustedDistance / 1000;
      if ( adjustedDistance <= 1 ) {
        displayDistance = distanceBuilder.append( StringUtils.getLocalizedString( R.string.Distance_About ) )
            .append( " " ).append( 1 ).append( " " )
            .append( StringUtils.getLocalizedString( R.string.Distance_In_KM ) ).append( " " )
            .append( StringUtils.getLocalizedString( R.string.Distance_Away ) ).toString();
      } else if ( adjustedDistance < 1000 ) { // about xxx km
        // Kilometers are rounded to the nearest whole number with Math.round, so 2499 m gives 2
        // and 2500 m gives 3.
        displayDistance = distanceBuilder.append( StringUtils.getLocalizedString( R.string.Distance_About ) )
            .append( " " ).append( Math.round( adjustedDistance ) )
            .append( StringUtils.getLocalizedString( R.string.Distance_In_KM ) ).append( " " )
            .append( StringUtils.getLocalizedString( R.string.Distance_Away ) ).toString();
      } else {
        // Distances of 1000 km or more get the same format, for example 1234567 m shows as 1235.
        displayDistance = distanceBuilder.append( StringUtils.getLocalizedString( R.string.Distance_About ) )
            .append( " " ).append( Math.round( adjustedDistance ) )
            .append( StringUtils.getLocalizedString( R.string.Distance_In_KM ) ).append( " " )
            .append( StringUtils.getLocalizedString( R.string.Distance_Away ) ).toString();
      }
    }

    return displayDistance;
  }

  /***
   * Get sparse Coordinates: each coordinate closer than minDistance to an
   * already placed one is moved to a random neighbour position. Max absolute
   * separation in positionDelta=steps*stepInterval
   * 
   * @param aCoordinateList
   * @param minDistance
   * @param stepInterval
   * @param stepNo
   * @return
   */
  public static ArrayList<Coordinate2D> getSparseCoordinateList( final ArrayList<Coordinate2D> aCoordinateList, final float minDistance, double stepInterval, final int stepNo ) {
    // Null or empty input, and any input when minDistance is not positive, is returned as the same
    // reference without being copied.
    if ( aCoordinateList == null || aCoordinateList.isEmpty() ) {
      return aCoordinateList;
    }

    if ( minDistance <= 0 ) {
      return aCoordinateList;
    }

    // Set step interval in decimal degree
    if ( stepInterval > 0 ) {
      // stepInterval is configured externally
      stepInterval = kMapUtils_SparseCoordinateArray_Step_Interval_in_DecimalDegree_per_meter * stepInterval;
    } else {
      // Without a positive stepInterval, the step is minDistance in meters converted to degrees,
      // so 30 m gives 0.0003 degrees.
      stepInterval = kMapUtils_SparseCoordinateArray_Step_Interval_in_DecimalDegree_per_meter * minDistance;
    }

    // Set step number
    int stepNumber = 1;
    if ( stepNo > 0 ) {
      // stepNumber is configured externally
      stepNumber = stepNo;
    } else {
      // Without a positive stepNo, the number of widening rings equals the list size; 5
      // coordinates allow up to 5 rings of 8 tries each.
      stepNumber = aCoordinateList.size();
    }

    // initialize input parameters
    final int maxCoords = aCoordinateList.size();
    Coordinate2D coord = null;
    Coordinate2D newCoord = null;
    // Each input coordinate adds exactly one entry, either itself or a moved copy, so the result
    // has the same size and order as the input, and the input list is not changed.
    final ArrayList<Coordinate2D> newCoordinateArray = new ArrayList<Coordinate2D>();

    // step through the entire space
    for ( int i = 0; i < maxCoords; i++ ) {

      coord = aCoordinateList.get( i );

      // getMinDistance returns 10,000,000 for an empty list, so the first coordinate is kept
      // unmoved unless minDistance is larger than that.
      if ( getMinDistance( newCoordinateArray, coord ) >= minDistance ) {
        // if coord is far from any coordinates in newCoordinateArray, add it
        // in newCoordinateArray
        newCoordinateArray.add( coord );

      } else {
        boolean lFlagFoundCoordinate = false;
        // Ring k uses a step of (k+1) times stepInterval in degrees; with 0.0002, the third ring
        // uses 0.0006. Its 8 tries pick random directions, which may repeat.
        double newStepInterval = stepInterval;
        for ( int k = 0; k < stepNumber; k++ ) {

          // step got bigger and bigger
          for ( int j = 0; j < 8; j++ ) {
            newCoord = getRandomCoordinate( coord, newStepInterval );
            final float lMinDistance = getMinDistance( newCoordinateArray, newCoord );
            if ( lMinDistance >= minDistance ) {
              lFlagFoundCoordinate = true;
              break;
            }
          }

          if ( lFlagFoundCoordinate ) {
            break;
          }

          newStepInterval = newStepInterval + stepInterval;

        }
        // stepNumber is at least 1 here, so newCoord is always set; if no try met minDistance, the
        // last candidate from the widest ring is added anyway and may still be too close.
        newCoordinateArray.add( newCoord );
      }

    }

    return newCoordinateArray;

  }

  /***
   * Get the minimum distance between aCoordinate and the coordinates in
   * aCoordinateList.
   * 
   * @param aCoordinateList
   * @param aCoordinate
   * @return
   */
  public static float getMinDistance( final ArrayList<Coordinate2D> aCoordinateList, final Coordinate2D aCoordinate ) {
    // 10,000,000 m stands for "no neighbour" and is returned for a null or empty list.
    float minDistance = 10000000f;

    if ( aCoordinateList == null || aCoordinateList.isEmpty() ) {
      return minDistance;
    }

    final int maxCoords = aCoordinateList.size();

    for ( int i = 0; i < maxCoords; i++ ) {
      // This uses the Coordinate2D overload, so a null on either side counts as 0 and a failed
      // measurement as -1, both below any positive minimum.
      final float disntce = getDistanceBetween( aCoordinateList.get( i ), aCoordinate );
      if ( disntce < minDistance ) {
        minDistance = disntce;
      }

    }

    return minDistance;
  }

  /***
   * Generate a random coordinate one step away from coordiante in one of
   * eight directions.
   * 
   * @param coordiante
   * @param step
   * @return
   */
  public static Coordinate2D getRandomCoordinate( final Coordinate2D coordiante, final double step ) {

    // Set maxRandom to 8 for a circle around coordiante
    // Set maxRandom to 4 for a square around coordiante
    final int maxRandom = 8;
    // Indexes 0 to 7 each pick one of eight offsets, and any other value falls to the default,
    // which moves the same way as case 1.
    final int randomIndex = MathUtils.getRandom( maxRandom );

    double randomLatitude = coordiante.getLatitude();
    double randomLongitude = coordiante.getLongitude();

    // Diagonal cases move both latitude and longitude by the full step, so those candidates lie
    // farther in degrees than the straight ones.
    switch ( randomIndex ) {

    case 0: // East
      randomLongitude = randomLongitude + step;
      break;

    case 1: // North-East
      randomLatitude = randomLatitude + step;
      randomLongitude = randomLongitude + step;
      break;

    case 2: // South-East
      randomLatitude = randomLatitude - step;
      randomLongitude = randomLongitude + step;
      break;

    case 3: // North
      randomLatitude = randomLatitude + step;
      break;

    case 4: // South
      randomLatitude = randomLatitude - step;
      break;

    case 5: // West
      randomLongitude = randomLongitude - step;
      break;

    case 6: // North-West
      randomLatitude = randomLatitude + step;
      randomLongitude = randomLongitude - step;
      break;

    case 7: // South-West
      randomLatitude = randomLatitude - step;
      randomLongitude = randomLongitude - step;
      break;

    default: // North-East
      randomLatitude = randomLatitude + step;
      randomLongitude = randomLongitude + step;
      break;

    }

    // The result is not wrapped or clamped, so a step past ±90 latitude or ±180 longitude stays
    // out of range.
    final Coordinate2D randomCoordinate = new Coordinate2D( randomLatitude, randomLongitude );

    return randomCoordinate;

  }

  public static ArrayList<Coordinate2D> getCoordinateList( final ArrayList<MapAnnotation> mapAnnotaionList ) {
    // Null or empty input gives null, not an empty list; annotations without a coordinate are
    // skipped, so the result can be shorter than the input or empty.
    if ( mapAnnotaionList == null || mapAnnotaionList.isEmpty() ) {
      return null;
    }
    final ArrayList<Coordinate2D> coordinateList = new ArrayList<Coordinate2D>();
    final int maxCoords = mapAnnotaionList.size();
    Coordinate2D coord = null;
    for ( int i = 0; i < maxCoords; i++ ) {
      final MapAnnotation place = mapAnnotaionList.get( i );

      coord = place.getCoordinate();
      if ( coord != null ) {
        coordinateList.add( coord );
      }
    }

    return coordinateList;

  }

  /*
   * calculate the geospanRegion to cover all coordinates.
   * 
   * @param aCoordinateList
   * @return
   */
  public static GeoRegion getSpanRegion( final ArrayList<Coordinate2D> aCoordinateList ) {
    final GeoRegion lGeoSpanRegion = new GeoRegion();
    if ( aCoordinateList == null || aCoordinateList.isEmpty() ) {

      // Default center
      lGeoSpanRegion.setCenter( new Coordinate2D( 39.92889, 116.3883 ) );
      lGeoSpanRegion.setLatitudeSpan( MapUtils.kMapUtils_REGION_SPAN_MINIMUM_DELTA );
      lGeoSpanRegion.setLongitudeSpan( MapUtils.kMapUtils_REGION_SPAN_MINIMUM_DELTA );

    } else if ( aCoordinateList.size() < 2 ) {
      final Coordinate2D coord = aCoordinateList.get( 0 );
      // A single coordinate object becomes the center itself, and the region and the list then
      // share it.
      lGeoSpanRegion.setCenter( coord );
      lGeoSpanRegion.setLatitudeSpan( MapUtils.kMapUtils_REGION_SPAN_MINIMUM_DELTA );
      lGeoSpanRegion.setLongitudeSpan( MapUtils.kMapUtils_REGION_SPAN_MINIMUM_DELTA );

    } else {
      // Return the range that covers all points.
      double lLongitudeMax = -180;
      // The maximums start at the lowest valid values and the minimums at the highest, so the
      // first coordinate replaces all four.
      double lLatitudeMax = -90;
      double lLongitudeMin = 180;
      double lLatitudeMin = 90;

      final int maxCoords = aCoordinateList.size();
      Coordinate2D coord = null;
      for ( int i = 0; i < maxCoords; i++ ) {

        coord = aCoordinateList.get( i );

        if ( coord.getLongitude() > lLongitudeMax ) {
          lLongitudeMax = coord.getLongitude();
        }

        if ( coord.getLatitude() > lLatitudeMax ) {
          lLatitudeMax = coord.getLatitude();
        }

        if ( coord.getLongitude() < lLongitudeMin ) {
          lLongitudeMin = coord.getLongitude();
        }

        if ( coord.getLatitude() < lLatitudeMin ) {
          lLatitudeMin = coord.getLatitude();
        }
      }
      // get the mid point
      final double lAvergatedLatitude = ( lLatitudeMin + lLatitudeMax ) / 2;
      final double lAvergatedLongitude = ( lLongitudeMin + lLongitudeMax ) / 2;
      lGeoSpanRegion.setCenter( new Coordinate2D( lAvergatedLatitude, lAvergatedLongitude ) );
      lGeoSpanRegion.setLatitudeSpan( lLatitudeMax - lLatitudeMin );
      lGeoSpanRegion.setLongitudeSpan( lLongitudeMax - lLongitudeMin );

      // Keep the span at or above the minimum delta.
      if ( lGeoSpanRegion.getLongitudeSpan() < MapUtils.kMapUtils_REGION_SPAN_MINIMUM_DELTA ) {
        // For example, two points 0.002 apart in longitude get their span raised to 0.005.
        lGeoSpanRegion.setLongitudeSpan( MapUtils.kMapUtils_REGION_SPAN_MINIMUM_DELTA );
      }

      if ( lGeoSpanRegion.getLatitudeSpan() < MapUtils.kMapUtils_REGION_SPAN_MINIMUM_DELTA ) {
        lGeoSpanRegion.setLatitudeSpan( MapUtils.kMapUtils_REGION_SPAN_MINIMUM_DELTA );
      }

    }

    return lGeoSpanRegion;

  }

  /*
   * Set the comfortable map view region for imput GeoRegion object
   * 
   * @param aMapView
   * @param geoRegion
   */
  public static void setRegion( final MapView aMapView, final GeoRegion geoRegion ) {

    // Error Handling
    if ( aMapView == null || geoRegion == null ) {
      // A null map view or region makes the call do nothing.
      return;
    }

    // Enforce the minimum span before zooming
    if ( geoRegion.getLongitudeSpan() < MapUtils.kMapUtils_REGION_SPAN_MINIMUM_DELTA ) {
      // The spans are clamped on the caller's GeoRegion itself, so the object passed in is
      // changed.
      geoRegion.setLongitudeSpan( MapUtils.kMapUtils_REGION_SPAN_MINIMUM_DELTA );
    }

    if ( geoRegion.getLatitudeSpan() < MapUtils.kMapUtils_REGION_SPAN_MINIMUM_DELTA ) {
      geoRegion.setLatitudeSpan( MapUtils.kMapUtils_REGION_SPAN_MINIMUM_DELTA );
    }

    // getGeoPointCenter needs a non-null center. The view is centered first and then zoomed with
    // spans in microdegrees, where 0.005 becomes 5000.
    aMapView.getController().animateTo( geoRegion.getGeoPointCenter() );

    aMapView.getController().zoomToSpan( geoRegion.getLatitudeSpanE6(), geoRegion.getLongitudeSpanE6() );

  }

}
