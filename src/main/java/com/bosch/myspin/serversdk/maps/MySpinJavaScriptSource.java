package com.bosch.myspin.serversdk.maps;

/**
 * Contains javascript scripts to access the google maps javascript api from this java api.
 * 
 */
public class MySpinJavaScriptSource {
    /**
     * Index.
     */
    protected static String mIndexSource =
    "<!DOCTYPE html><html>" +
    "  <head>" +
    "    <title>MySpinMap</title>" +
    "    <meta name='viewport' content='initial-scale=1.0, user-scalable=no'>" +
    "    <meta charset='utf-8'>" +
    "    <style>" +
    "      html, body, #map-canvas " +
    "      {" +
    "        margin: 0;" +
    "        padding: 0;" +
    "        width: 100%;" +
    "        height: 100%;" +
    "      }" +
    "    </style>" +
    "        <script>" +
    "    	var locationMarker;" +
    "		var locationMarkerDirection;" +
    "		var locationCircle;" +
    "		var locationCircleMarker;" +
    "    </script>" +
    "    <script src='https://maps.googleapis.com/maps/api/js?v=3.key=&sensor=false" +
    "&libraries=geometry,places'></script>" +
    "    <script src='myspinmap.js'></script>" +
    "    <script src='myspincircle.js'></script>" +
    "    <script src='myspinmarker.js'></script>" +
    "    <script src='myspinpolygon.js'></script>" +
    "    <script src='myspinpolyline.js'></script>" +
    "        " +
    "    <script src='myspinlocation.js'></script>" +
    "    <script src='myspinplaces.js'></script>" +
    "    <script src='myspindirections.js'></script>" +
    "    <script>" +
    "      function initialize() {" +
    "        trafficLayer = new google.maps.TrafficLayer();" +
    "	circleList = new Array();" +
    "	circleOptionsList = new Array();" +
    "	" +
    "	markerList = new Array();" +
    "	markerOptionsList = new Array();" +
    "	infoWindowList = new Array();" +
    "	infoWindowOptionsList = new Array();" +
    "	polygonList = new Array();" +
    "	polygonOptionsList = new Array();" +
    "      	polylineList = new Array();" +
    "	polylineOptionsList = new Array();" +
    "\t" +

    "	locationMarker = new google.maps.Marker(" +
    "	{" +
    "		icon: " +
    "		{" +
    "			path : google.maps.SymbolPath.CIRCLE," +
    "        	scale: 7.5," +
    "        	strokeWeight: 1," +
    "        	fillColor: '#64c8eb'," +
    "        	fillOpacity: 1," +
    "        	rotation: 0," +
    "		}," +
    "		flat: true," +
    "		clickable: false," +
    "		zIndex: 1002" +
    "     });" +
    "          locationMarkerDirection = new google.maps.Marker({" +
    "		icon: " +
    "		{" +
    "			path : google.maps.SymbolPath.FORWARD_OPEN_ARROW," +
    "			anchor: new google.maps.Point(0, 11)," +
    "        	scale: 1," +
    "        	strokeWeight: 2," +
    "        	fillColor: 'black'," +
    "        	fillOpacity: 1," +
    "        	rotation: 180," +
    "		}," +
    "		flat: true," +
    "		clickable: false," +
    "		zIndex: 1001" +
    "     });" +
    "                locationCircleMarker = new google.maps.Marker(" +
    "     {" +
    "		icon: " +
    "		{" +
    "			path : google.maps.SymbolPath.CIRCLE," +
    "        	scale: 7.5," +
    "        	strokeWeight: 1.0," +
    "        	strokeOpacity: 1.0," +
    "        	strokeColor: '#000000'," +
    "        	fillColor: '#64c8eb'," +
    "        	fillOpacity: 0.4," +
    "		}," +
    "		flat: true," +
    "		clickable: false," +
    "		zIndex: 1000" +
    "     });" +
    "           locationCircle = new google.maps.Circle({" +
    "      	strokeColor: '#000000'," +
    "      	strokeOpacity: 0.0," +
    "      	strokeWeight: 0," +
    "      	fillColor: '#000000'," +
    "      	fillOpacity: 0.0," +
    "       	radius: 0.0" +
    "      });" +

    "}" +
    "google.maps.event.addDomListener(window, 'load', initialize);" +
    "    </script>" +
    "  </head>" +
    "  <body>" +
    "    <div id='map-canvas'></div>" +
    "  </body>" +
    "</html>";
    
    
    /**
     * MyspinMap.
     */
    protected static String mMapSource =
    		
    "var map;" +
    "var mapOptions;" +
    "var trafficLayer;" +

    "function mapRefresh()" +
    "{" +
    "	google.maps.event.trigger(map, 'resize');" +
    "}" +

    "function mySpinMapInit()" +
    "{   " +
    "\tmap = new google.maps.Map(document.getElementById('map-canvas'), mapOptions); " +
    "		google.maps.event.addListener(map, 'click', function(mouseEvent) " +
    "\t{" +
    "						window.MySpinJavaScriptHandler.mySpinMapOnClick(mouseEvent.latLng.lat(), mouseEvent.latLng.lng());" +
    "  	});" +
    "  	" +
    "  	google.maps.event.addListener(map, 'drag', function() " +
    "\t{" +
    "						window.MySpinJavaScriptHandler.mySpinMapOnMapDrag();" +
    "  	});" +
    "  	" +
    "  	google.maps.event.addListener(map, 'dragend', function() " +
    "\t{" +
    "						window.MySpinJavaScriptHandler.mySpinMapOnMapDragEnd();" +
    "  	});" +
    "  	" +
    "  	google.maps.event.addListener(map, 'dragstart', function() " +
    "\t{" +
    "						window.MySpinJavaScriptHandler.mySpinMapOnMapDragStart();" +
    "  	});" +
    "		google.maps.event.addListener(map, 'bounds_changed', function() " +
    "\t{" +
    "\t\t" +
    "		var center = map.getCenter();" +
    "		var bearing = map.getHeading();" +
    "		var tilt = map.getTilt();" +
    "		var zoom = map.getZoom();" +
    "\t" +
    "		window.MySpinJavaScriptHandler.mySpinMapOnCameraChange(center.lat(), center.lng(), bearing, tilt, zoom);" +

    "  	});" +
    "  	" +
    "  	google.maps.event.addListener(map, 'center_changed', function() " +
    "\t{" +
    "		var center = map.getCenter();" +
    "		var bearing = map.getHeading();" +
    "		var tilt = map.getTilt();" +
    "		var zoom = map.getZoom();" +
    "\t" +
    "		window.MySpinJavaScriptHandler.mySpinMapOnCameraChange(center.lat(), center.lng(), bearing, tilt, zoom);" +
    "  	});" +
    "  	" +
    "  	google.maps.event.addListener(map, 'heading_changed', function() " +
    "\t{" +
    "		var center = map.getCenter();" +
    "		var bearing = map.getHeading();" +
    "		var tilt = map.getTilt();" +
    "		var zoom = map.getZoom();" +
    "\t" +
    "		window.MySpinJavaScriptHandler.mySpinMapOnCameraChange(center.lat(), center.lng(), bearing, tilt, zoom);" +
    "  	});" +
    "  	" +
    "  	google.maps.event.addListener(map, 'tilt_changed', function() " +
    "\t{" +
    "		var center = map.getCenter();" +
    "		var bearing = map.getHeading();" +
    "		var tilt = map.getTilt();" +
    "		var zoom = map.getZoom();" +
    "\t" +
    "		window.MySpinJavaScriptHandler.mySpinMapOnCameraChange(center.lat(), center.lng(), bearing, tilt, zoom);" +
    "  	});" +
    "  	" +
    "  	google.maps.event.addListener(map, 'zoom_changed', function() " +
    "\t{" +
    "		var center = map.getCenter();" +
    "		var bearing = map.getHeading();" +
    "		var tilt = map.getTilt();" +
    "		var zoom = map.getZoom();" +
    "\t" +
    "		window.MySpinJavaScriptHandler.mySpinMapOnCameraChange(center.lat(), center.lng(), bearing, tilt, zoom);" +
    "  	});" +
    "	" +
    "	}" +
    "" +
	"function mySpinMapAddCircle(id)" +
	"{" +
	"	circleList[id].setMap(map);" +
	"	mapRefresh();" +
	"}" +
	"" +

	"function mySpinMapAddMarker(id)" +
	"{" +
	"	markerList[id].setMap(map);" +
	"	mapRefresh();" +
	"}" +
	"" +
			
	"function mySpinMapAddPolygon(id)" +
	"{" +
	"	polygonList[id].setMap(map);" +
	"	mapRefresh();" +
	"}" +
	"" +
			
	"function mySpinMapAddPolyline(id)" +
	"{" +
	"	polylineList[id].setMap(map);" +
	"	mapRefresh();" +
	"}" +

    "function mySpinMapMapType(type)" +
    "{" +
    "	switch(type)" +
	"	{" +
	"		case 1: " +
	"			map.setMapTypeId(google.maps.MapTypeId.ROADMAP);" +
	"\t\t\t\tbreak;" +
	"		case 2: " +
	"			map.setMapTypeId(google.maps.MapTypeId.SATELLITE);" +
	"			break;" +
	"		case 3: " +
	"			map.setMapTypeId(google.maps.MapTypeId.TERRAIN);" +
	"			break;" +
	"		case 4: " +
	"			map.setMapTypeId(google.maps.MapTypeId.HYBRID);" +
	"			break;" +
	"		default:" +
	"	}" +
	"	" +
	"	mapRefresh();" +
    "}" +

	"function mySpinMapSetMapOptions()" +
	"{" +
	"	map.setOptions(mapOptions);" +
	"	" +
	"	mapRefresh();" +
	"}" +
	"" +
	"function mySpinMapTraffic(enabled)" +
	"{" +
	"	if (enabled)" +
	"	{" +
	"		trafficLayer.setMap(map);" +
	"	}" +
	"	else" +
	"	{" +
	"		trafficLayer.setMap(null);" +
	"	}" +
	"	" +
	"	mapRefresh();" +
	"}" +
	"" +
	"function mySpinMapMoveCameraZoomTo(zoom, accuracy) {    var oldZoom = map.getZoom();    map.setZoom(zoom);        if (oldZoom != zoom || accuracy != undefined) " +
	"    {        mySpinAdjustAccuracyCircle();    }        mapRefresh();}" +
	"" +
	"function mySpinAdjustAccuracyCircle() {    if (locationCircleMarker.getMap()) " +
	"    {        var mapBounds = map.getBounds();        var circleBounds = locationCircle.getBounds();        var zoom = map.getZoom();        if (mapBounds != undefined && circleBounds != undefined) " +
	"        {            var topRight = map.getProjection().fromLatLngToPoint(mapBounds.getNorthEast());            var bottomLeft = map.getProjection().fromLatLngToPoint(mapBounds.getSouthWest());            var pointTopRight = map.getProjection().fromLatLngToPoint(circleBounds.getNorthEast());            var pointBottomRight = map.getProjection().fromLatLngToPoint(circleBounds.getSouthWest());            var scale = Math.pow(2, zoom);            var pixelX0 = (pointBottomRight.x - bottomLeft.x) * scale;            var pixelX1 = (pointTopRight.x - bottomLeft.x) * scale;            var diff = pixelX1 - pixelX0;            var icon = locationCircleMarker.get('icon');            icon.scale = diff / 2;            locationCircleMarker.setIcon(icon);        }    }}" +
	"" +
    "function mySpinMapMoveCameraCenter(lat, lon)" +
    "{" +
    "	map.panTo(new google.maps.LatLng(lat, lon));" +
    "}" +
    "" +
    "function mySpinMapMoveCameraCenterZoom(lat, lon, zoom)" +
    "{" +
    "	map.setCenter(new google.maps.LatLng(lat, lon));" +
    "\tmySpinMapMoveCameraZoomTo(zoom);" +
    "}" +
    "" +
    "function mySpinMapMoveCameraZoomBy(zoom)" +
    "{" +
    "	mySpinMapMoveCameraZoomTo(map.getZoom() + zoom);" +
    "}" +
    "" +
    "function mySpinMapMoveCameraZoomIn()" +
    "{" +
    "	mySpinMapMoveCameraZoomTo(map.getZoom() + 1);" +
    "}" +
    "" +
    "function mySpinMapMoveCameraZoomOut()" +
    "{" +
    "	mySpinMapMoveCameraZoomTo(map.getZoom() - 1);" +
    "}" +
    "" +
	"function mySpinMapOptionsInit()" +
	"{   " +
	"\tvar noPOIStyle =" +
	"	[" +
	"	    {" +
	"	        featureType: 'poi'," +
	"	        elementType: 'labels'," +
	"	        stylers:" +
	"	        [" +
	"	         	{ visibility: 'off' }" +
	"	        ]" +
	"	    }" +
	"	];" +
    "	mapOptions =" +
    "	{" +
    "		disableDefaultUI: true," +
    "		zoomControl: true," +
    "\t" +
    "		zoomControlOptions: {" +
    "		    style: google.maps.ZoomControlStyle.SMALL," +
    "		    position: google.maps.ControlPosition.RIGHT_BOTTOM" +
    "	    }," +
    "	    	" +
    "		zoom: 8," +
    "	    center: new google.maps.LatLng(0, 0), " +
    "	    styles: noPOIStyle" +
    "	};" +
	"}" +
	"" +
	"function mySpinMapOptionsMapType(type)" +
    "{" +
	"	switch(type)" +
	"	{" +
	"		case 1: " +
	"			mapOptions.mapTypeId = google.maps.MapTypeId.ROADMAP;" +
	"			break;" +
	"		case 2: " +
	"			mapOptions.mapTypeId = google.maps.MapTypeId.SATELLITE;" +
	"			break;" +
	"		case 3: " +
	"			mapOptions.mapTypeId = google.maps.MapTypeId.TERRAIN;" +
	"			break;" +
	"		case 4: " +
	"			mapOptions.mapTypeId = google.maps.MapTypeId.HYBRID;" +
	"			break;" +
	"		default:" +
	"	}" +
    "}" +

	"function mySpinMapOptionsZoomControl(enabled)" +
	"{   " +
	"\tmapOptions.zoomControl = enabled;" +
	"}" +

	"function mySpinMapOptionsMinZoom(min)" +
	"{" +
	"	mapOptions.minZoom = min;" +
	"}" +
	"" +
	"function mySpinMapOptionsMaxZoom(max)" +
	"{" +
	"	mapOptions.maxZoom = max;" +
	"}";
    
    
    /**
     * MyspinCircle.
     */
    protected static String mCircleSource =

    "var circleList;" +
    "var circleOptionsList;" +

	"function mySpinCircleInit(id)" +
	"{" +
	"	var circle =  new google.maps.Circle(circleOptionsList[id]);    " +
	"	circleList.push(circle);" +
	"}" +
	"" +

	"function mySpinCircleCenter(id, lat, lon)" +
	"{" +
	"	circleList[id].setCenter(new google.maps.LatLng(lat, lon));" +
	"	circleList[id].setMap(null);" +
	"	circleList[id].setMap(map);" +
	"	mapRefresh();" +
	"}" +
	"" +

	"function mySpinCircleRadius(id, radius)" +
	"{" +
	"	circleList[id].setRadius(radius);" +
	"	circleList[id].setMap(null);" +
	"	circleList[id].setMap(map);" +
	"	mapRefresh();" +
	"}" +
	"" +
			
	"function mySpinCircleRemove(id)" +
	"{" +
	"	circleList[id].setMap(null);" +
	"	mapRefresh();" +
	"}" +
	"" +

	"function mySpinCircleRenew(id, lat, lon, fillAlpha, fillColor, radius, strokeAlpha, strokeColor, width, visible, zIndex)" +
	"{" +
	"	" +
	"	circleList[id].setOptions({" +
	"		center: new google.maps.LatLng(lat, lon)," +
	"		fillOpacity: fillAlpha," +
	"		fillColor: fillColor," +
	"		radius: radius," +
	"		strokeOpacity: strokeAlpha," +
	"		strokeColor: strokeColor," +
	"		strokeWeight: width," +
	"		visible: visible," +
	"		zIndex: zIndex" +
	"	});" +
	"	" +
	"	circleList[id].setMap(null);" +
	"	circleList[id].setMap(map);" +
	"	mapRefresh();" +
	"}" +
	"" +

	"function mySpinCircleVisible(id, visible)" +
	"{" +
	"	circleList[id].setVisible(visible);" +
	"	mapRefresh();" +
	"}" +
	"" +

	"function mySpinCircleOptionsInit()" +
	"{    " +
	"	circleOptionsList.push({});" +
	"}" +
	"" +

	"function mySpinCircleOptionsCenter(id, lat, lon)" +
	"{" +
	"	circleOptionsList[id].center = new google.maps.LatLng(lat, lon);" +
	"}" +
	"" +
			
	"function mySpinCircleOptionsFillColor(id, alpha, color)" +
	"{" +
	"	circleOptionsList[id].fillOpacity = alpha;" +
	"	circleOptionsList[id].fillColor = color;" +
	"}" +
	"" +
			
	"function mySpinCircleOptionsRadius(id, radius)" +
	"{" +
	"	circleOptionsList[id].radius = radius;" +
	"}" +
	"" +
			
	"function mySpinCircleOptionsStrokeColor(id, alpha, color)" +
	"{" +
	"	circleOptionsList[id].strokeOpacity = alpha;" +
	"	circleOptionsList[id].strokeColor = color;" +
	"}" +
	"" +
			
	"function mySpinCircleOptionsStrokeWidth(id, width)" +
	"{" +
	"	circleOptionsList[id].strokeWeight = width;" +
	"}" +
	"" +
			
	"function mySpinCircleOptionsVisible(id, visible)" +
	"{" +
	"	circleOptionsList[id].visible = visible;" +
	"}" +
	"" +
			
	"function mySpinCircleOptionsZIndex(id, zIndex)" +
	"{" +
	"	circleOptionsList[id].zIndex = zIndex;" +
	"}";

    /**
     * MyspinMarker.
     */
    protected static String mMarkerSource =

    "var markerList;" +
    "var markerOptionsList;" +
    "var infoWindowList;" +

	"function mySpinMarkerInit(id) {" +
		"    var marker = new google.maps.Marker(markerOptionsList[id]);" +
			"    var infowindow = new google.maps.InfoWindow({" +
				"        title : markerOptionsList[id].title," +
				"        snippet : markerOptionsList[id].snippet" +
			"    });" +
	        "    google.maps.event.addListener(marker, 'click', function() {" +
	        	"        for (var id = 0; id < markerList.length; id++) {" +
                    "            if (markerList[id] == marker) {" +
                        "                var pos = markerList[id].getPosition();" +
                        "                window.MySpinJavaScriptHandler.mySpinMarkerOnMarkerClick(id, pos.lat(), pos.lng());" +
                    	"                if (infoWindowList[id].title != '' || infoWindowList[id].snippet != '') {" +
	                    	"                    var content;" +
	                    	"                    if (infoWindowList[id].title != '' && infoWindowList[id].snippet != '') {" +
	                    		"                        content = infoWindowList[id].title + '<br/>' + infoWindowList[id].snippet;" +
	                    	"                    } else {" +
	                    		"                        if (infoWindowList[id].title != '') {" +
	                    			"                            content = infoWindowList[id].title;" +
	                    		"                        }" +
	                    		"                        if (infoWindowList[id].snippet != '') {" +
	                    			"                            content = infoWindowList[id].snippet;" +
	                    		"                        }" +
	                    	"                    }" +
	                    	"                    infoWindowList[id].setContent(content);" +
	                    	"                    infoWindowList[id].open(map, marker);" +
                    	"                }" +
                    "            }" +
                "        }" +
	        "    });" +
			"    google.maps.event.addListener(marker, 'dragstart', function() {" +
	        	"        for (var id = 0; id < markerList.length; id++) {" +
                    "            if (markerList[id] == marker) {" +
                        "                var pos = markerList[id].getPosition();" +
                        "                window.MySpinJavaScriptHandler.mySpinMarkerOnMarkerDragStart(id, pos.lat(), pos.lng());" +
                    "            }" +
                "        }" +
	        "    });" +
            "    google.maps.event.addListener(marker, 'dragend', function() {" +
	        	"        for (var id = 0; id < markerList.length; id++) {" +
                    "            if (markerList[id] == marker) {" +
                        "                var pos = markerList[id].getPosition();" +
                        "                window.MySpinJavaScriptHandler.mySpinMarkerOnMarkerDragEnd(id, pos.lat(), pos.lng());" +
                    "            }" +
                "        }" +
	        "    });" +
            "    google.maps.event.addListener(marker, 'drag', function() {" +
	        	"        for (var id = 0; id < markerList.length; id++) {" +
                    "            if (markerList[id] == marker) {" +
                        "                var pos = markerList[id].getPosition();" +
                        "                window.MySpinJavaScriptHandler.mySpinMarkerOnMarkerDrag(id, pos.lat(), pos.lng());" +
                    "            }" +
                "        }" +
	        "    });" +
	        "    markerList.push(marker);" +
			"    infoWindowList.push(infowindow);" +
	"}" +
	"" +

	"function mySpinMarkerDraggable(id, draggable) {" +
		"    markerList[id].setDraggable(draggable);" +
		"    markerList[id].setMap(null);" +
		"    markerList[id].setMap(map);" +
		"    mapRefresh();" +
	"}" +
	"" +

	"function mySpinMarkerHideInfoWindow(id) {" +
		"    infoWindowList[id].close();" +
	"}" +
	"" +

	"function mySpinMarkerIcon(id, icon) {" +
		"    markerList[id].setIcon(icon);" +
		"    markerList[id].setMap(map);" +
		"    mapRefresh();" +
	"}" +
	"" +

	"function mySpinMarkerPosition(id, lat, lon) {" +
		"    markerList[id].setPosition(new google.maps.LatLng(lat, lon));" +
		"    markerList[id].setMap(map);" +
		"    mapRefresh();" +
	"}" +
	"" +

	"function mySpinMarkerRemove(id) {" +
		"    markerList[id].setMap(null);" +
		"    map.setZoom(map.getZoom() - 1);" +
		"    map.setZoom(map.getZoom() + 1);" +
	"}" +
	"" +

	"function mySpinMarkerShowInfoWindow(id) {" +
		"    var content = infoWindowList[id].title + '<br/>' + infoWindowList[id].snippet;" +
		"    infoWindowList[id].setContent(content);" +
		"    infoWindowList[id].open(map, markerList[id]);" +
	"}" +
	"" +

	"function mySpinMarkerTitle(id, title) {" +
		"    infoWindowList[id].title = title;" +
	"}" +
	"" +

	"function mySpinMarkerSnippet(id, snippet) {" +
		"    infoWindowList[id].snippet = snippet;" +
	"}" +
	"" +

	"function mySpinMarkerVisible(id, visible) {" +
		"    markerList[id].setVisible(visible);" +
		"    markerList[id].setMap(null);" +
		"    markerList[id].setMap(map);" +
	"}" +
	"" +

	"function mySpinMarkerOptionsInit() {" +
		"    markerOptionsList.push({" +
			"        title : ''," +
			"        snippet : ''" +
		"    });" +
	"}" +
	"" +

	"function mySpinMarkerOptionsAnchor(id, u, v) {" +
		"    markerOptionsList[id].anchorPoint = new google.maps.Point(u, v);" +
	"}" +
	"" +

	"function mySpinMarkerOptionsDraggable(id, draggable) {" +
		"    markerOptionsList[id].draggable = draggable;" +
	"}" +
	"" +

	"function mySpinMarkerOptionsIcon(id, icon) {" +
		"    markerOptionsList[id].icon = icon;" +
	"}" +
	"" +

	"function mySpinMarkerOptionsPosition(id, lat, lon) {" +
		"    markerOptionsList[id].position = new google.maps.LatLng(lat, lon);" +
	"}" +
	"" +

	"function mySpinMarkerOptionsTitle(id, title) {" +
		"    markerOptionsList[id].title = title;" +
	"}" +
	"" +

	"function mySpinMarkerOptionsSnippet(id, snippet) {" +
		"    markerOptionsList[id].snippet = snippet;" +
	"}" +
	"" +

	"function mySpinMarkerOptionsVisible(id, visible) {" +
		"    markerOptionsList[id].visible = visible;" +
	"}";

    /**
     * MyspinPolygon.
     */
    protected static String mPolygonSource =

    "var polygonList;" +
    "var polygonOptionsList;" +

	"function mySpinPolygonInit(id)" +
	"{" +
	"	var polygon = new google.maps.Polygon(polygonOptionsList[id]);    " +
	"	polygonList.push(polygon);" +
	"}" +
	"" +

	"function mySpinPolygonPathClear(id)" +
	"{" +
	"	polygonList[id].setPath(new Array());" +
	"	" +
	"	polygonList[id].setMap(null);" +
	"	polygonList[id].setMap(map);" +
	"	mapRefresh();" +
	"}" +
	"" +
			
	"function mySpinPolygonPath(id, lat, lon)" +
	"{" +
	"	var path = polygonList[id].getPath();" +
	"	path.push(new google.maps.LatLng(lat, lon));" +
	"	polygonList[id].setPath(path);" +
	"	" +
	"	polygonList[id].setMap(null);" +
	"	polygonList[id].setMap(map);" +
	"	mapRefresh();" +
	"}" +
	"" +

	"function mySpinPolygonRenew(id, fillAlpha, fillColor, geodesic, strokeAlpha, strokeColor, width, visible, zIndex)" +
	"{" +
	"	" +
	"	var paths = polygonList[id].getPaths();" +
	"	polygonList[id].setOptions({" +
	"		paths: paths," +
	"		fillOpacity: fillAlpha," +
	"		fillColor: fillColor," +
	"		geodesic: geodesic," +
	"		strokeOpacity: strokeAlpha," +
	"		strokeColor: strokeColor," +
	"		strokeWeight: width," +
	"		visible: visible," +
	"		zIndex: zIndex" +
	"	});" +
	"	" +
	"	polygonList[id].setMap(null);" +
	"	polygonList[id].setMap(map);" +
	"	mapRefresh();" +
	"}" +
	"" +

	"function mySpinPolygonRemove(id)" +
	"{" +
	"	polygonList[id].setMap(null);" +
	"	mapRefresh();" +
	"}" +
	"" +

	"function mySpinPolygonVisible(id, visible)" +
	"{" +
	"	polygonList[id].setVisible(visible);" +
	"	mapRefresh();" +
	"}" +
	"" +

	"function mySpinPolygonOptionsInit(id)" +
	"{" +
	"	polygonOptionsList.push({});" +
	"	polygonOptionsList[id].path = new Array();" +
	"}" +
	"" +

	"function mySpinPolygonOptionsAdd(id, lat, lon)" +
	"{" +
	"	polygonOptionsList[id].path.push(new google.maps.LatLng(lat, lon));" +
	"}" +
	"" +
			
	"function mySpinPolygonOptionsFillColor(id, alpha, color)" +
	"{" +
	"	polygonOptionsList[id].fillOpacity = alpha;" +
	"	polygonOptionsList[id].fillColor = color;" +
	"}" +
	"" +
			
	"function mySpinPolygonOptionsGeodesic(id, geodesic)" +
	"{" +
	"	polygonOptionsList[id].geodesic = geodesic;" +
	"}" +
	"" +
			
	"function mySpinPolygonOptionsStrokeColor(id, alpha, color)" +
	"{" +
	"	polygonOptionsList[id].strokeOpacity = alpha;" +
	"	polygonOptionsList[id].strokeColor = color;" +
	"}" +
	"" +
			
	"function mySpinPolygonOptionsStrokeWidth(id, width)" +
	"{" +
	"	polygonOptionsList[id].strokeWeight = width;" +
	"}" +
	"" +
			
	"function mySpinPolygonOptionsVisible(id, visible)" +
	"{" +
	"	polygonOptionsList[id].visible = visible;" +
	"}" +
	"" +
			
	"function mySpinPolygonOptionsZIndex(id, zIndex)" +
	"{" +
	"	polygonOptionsList[id].zIndex = zIndex;" +
	"}";
    
    /**
     * MyspinPolyline.
     */
    protected static String mPolylineSource =

    "var polylineList;" +
    "var polylineOptionsList;" +

	"	function mySpinPolylineInit(id)" +
	"{" +
	"	var polyline = new google.maps.Polyline(polylineOptionsList[id]);    " +
	"	polylineList.push(polyline);" +
	"}" +
	"" +

	"function mySpinPolylinePathClear(id)" +
	"{" +
	"	polylineList[id].setPath(new Array());" +
	"	" +
	"	polylineList[id].setMap(null);" +
	"	polylineList[id].setMap(map);" +
	"	mapRefresh();" +
	"}" +
	"" +
			
	"function mySpinPolylinePath(id, lat, lon)" +
	"{" +
	"	var path = polylineList[id].getPath();" +
	"	path.push(new google.maps.LatLng(lat, lon));" +
	"	polylineList[id].setPath(path);" +
	"	" +
	"	polylineList[id].setMap(null);" +
	"	polylineList[id].setMap(map);" +
	"	mapRefresh();" +
	"}" +
	"" +

	"function mySpinPolylineRenew(id, alpha, color, geodesic, width, visible, zIndex)" +
	"{" +
	"	" +
	"	var path = polylineList[id].getPath();" +
	"	polylineList[id].setOptions({" +
	"		path: path," +
	"		strokeOpacity: alpha," +
	"		strokeColor: color," +
	"		geodesic: geodesic," +
	"		strokeWeight: width," +
	"		visible: visible," +
	"		zIndex: zIndex" +
	"	});" +
	"	" +
	"	polylineList[id].setMap(null);" +
	"	polylineList[id].setMap(map);" +
	"	mapRefresh();" +
	"}" +
	"" +

	"function mySpinPolylineRemove(id)" +
	"{" +
	"	polylineList[id].setMap(null);" +
	"	mapRefresh();" +
	"}" +
	"" +

	"function mySpinPolylineVisible(id, visible)" +
	"{" +
	"	polylineList[id].setVisible(visible);" +
	"	mapRefresh();" +
	"}" +
	"" +

	"function mySpinPolylineOptionsInit(id)" +
	"{" +
	"	polylineOptionsList.push({});" +
	"	polylineOptionsList[id].path = new Array();" +
	"	" +
	"}" +
	"" +

	"function mySpinPolylineOptionsAdd(id, lat, lon)" +
	"{" +
	"	polylineOptionsList[id].path.push(new google.maps.LatLng(lat, lon));" +
	"}" +
	"" +
			
	"function mySpinPolylineOptionsColor(id, alpha, color)" +
	"{" +
	"	polylineOptionsList[id].strokeOpacity = alpha;" +
	"	polylineOptionsList[id].strokeColor = color;" +
	"}" +
	"" +
			
	"function mySpinPolylineOptionsGeodesic(id, geodesic)" +
	"{" +
	"	polylineOptionsList[id].geodesic = geodesic;" +
	"}" +
	"" +
			
	"function mySpinPolylineOptionsVisible(id, visible)" +
	"{" +
	"	polylineOptionsList[id].visible = visible;" +
	"}" +
	"" +
			
	"function mySpinPolylineOptionsWidth(id, width)" +
	"{" +
	"	polylineOptionsList[id].strokeWeight = width;" +
	"}" +
	"" +
			
	"function mySpinPolylineOptionsZIndex(id, zIndex)" +
	"{" +
	"	polylineOptionsList[id].zIndex = zIndex;" +
	"}";

    /**
     * MyspinLocation.
     */
    protected static String mLocationSource =
	"var locationMarker;" +
	"var locationCircle;" +
	"var oldAccuracy;" +

	"function mySpinOnLocationChanged(lat, lon, accuracy, rotation) {" +
	"	if (rotation != undefined) {" +
	"		var symbol = locationMarkerDirection.get('icon');" +
	"		symbol.rotation = rotation;" +
	"		locationMarkerDirection.set('icon', symbol);" +
	"	}" +
	"	locationMarkerDirection.setPosition(new google.maps.LatLng(lat, lon));" +
	"	locationMarker.setPosition(new google.maps.LatLng(lat, lon));" +
	"	locationCircle.setCenter(new google.maps.LatLng(lat, lon));" +
	"	locationCircleMarker.setPosition(new google.maps.LatLng(lat, lon));" +
	"	" +
	"	oldAccuracy = locationCircle.getRadius();" +
	"	locationCircle.setRadius(accuracy);" +

    "\t    if (!locationMarker.getMap()) " +
    "    {        locationMarkerDirection.setMap(map);        locationMarker.setMap(map);        locationCircle.setMap(map);        locationCircleMarker.setMap(map);    }        if(oldAccuracy != accuracy || oldAccuracy == 0.0)    {        mySpinMapMoveCameraZoomTo(map.getZoom(), accuracy);    }" +
    "    else " +
    "    {" +
    "       mySpinMapMoveCameraZoomTo(map.getZoom());" +
    "    }" +
	"}" +
	"" +
			
	"function mySpinRemoveLocation()" +
	"{" +
	"	locationMarkerDirection.setMap(null);" +
	"	locationMarker.setMap(null);" +
	"	locationCircle.setMap(null);" +
	"	locationCircleMarker.setMap(null);" +
	"	" +
	"	mapRefresh();" +
	"}";
    
    /**
     * MyspinDirections.
     */
    protected static String mDirectionsSource =

	"var directionsService = new google.maps.DirectionsService();" +
	"var directionsDisplay;" +
	"var geocoder = new google.maps.Geocoder();"+
	"var routeMarkers;" +

	"function mySpinAddRoute(originLat, originLong, destLat, destLong, routeStopovers, customMarkerIcon) {" +
	"	routeMarkers = new Array();" +
    "    directionsDisplay = new google.maps.DirectionsRenderer(" +
    "    {" +
    "    	suppressMarkers: true," +
    "    });" +
    "    " +
    "    directionsDisplay.setMap(map);" +
    "    " +
    "    var start = new google.maps.LatLng(originLat, originLong);" +
    "    var dest = new google.maps.LatLng(destLat, destLong);" +
    "    " +
    "    addRouteMarker(dest, 0, customMarkerIcon, 'title');" +
    "    " +
    "    var stopovers = new Array();" +
    "    " +
    "    for(var i = 0; i < routeStopovers.length; i++){" +
    "    	stopovers[i] = new Object();" +
    "    	stopovers[i].location = routeStopovers[i];" +
    "    	stopovers[i].stopover = true;" +
    "    	addRouteMarker(routeStopovers[i], i+1, customMarkerIcon, 'title');" +
    "    }" +
    "    " +
    "    var request = {" +
    "        origin: start," +
    "        destination: dest," +
    "        waypoints: stopovers," +
    "        travelMode: google.maps.TravelMode.DRIVING" +
    "    };" +

    "       " +
    "    directionsService.route(request, function(response, status) {" +
    "        if (status == google.maps.DirectionsStatus.OK) {" +
    "            directionsDisplay.setDirections(response);" +
    "        }" +
    "    });" +
	"}" +

	"function addRouteMarker(pos, id, icon, title) {" +
	"	if(!icon)" +
	"	{" +
	"		icon = 'file:///android_res/drawable/myspin_sdk_maps_pin.png';" +
	"	}" +
	"	" +
	"	if(typeof(pos) === 'string' || pos instanceof String)" +
	"	{" +
	"		geocoder.geocode( { 'address': pos}, function(results, status) {" +
	"		    if (status == google.maps.GeocoderStatus.OK) {" +
	"\t\t \t\tdrawMarker(results[0].geometry.location, id, icon, title);" +
	"\t \t\t}" +
	"		});" +
	"	}" +
	"\telse {" +
	"\t\tdrawMarker(pos, id, icon, title);" +
	"\t} }" +

	"function drawMarker(pos, id, icon, title){" +
	"	routeMarkers[id] = new google.maps.Marker({" +
	"		position: pos," +
	"		map: map," +
	"		icon: " +
	"		{" +
	"			url: icon," +
	"		}," +
	"\t \ttitle: title" +
	"		 });" +
	"}" +

	"function mySpinRouteRemove() {" +
	"	for(var i = 0; i < routeMarkers.length; i++)" +
	"	{" +
	"		routeMarkers[i].setMap(null);" +
	"	}" +
	"	if(directionsDisplay) directionsDisplay.setMap(null);" +
	"}";
    
    /**
     * MyspinPlaces.
     */
    protected static String mPlacesSource =

	"var service;" +
	"var infowindow;" +

	"function mySpinPlacesInit() {" +
		"    service = new google.maps.places.PlacesService(map);" +
	"}" +
	"" +
	"function mySpinSearchForPlace(searchAddress, currentLat, currentLng, radius) {" +
		"    var currentLocation = new google.maps.LatLng(currentLat, currentLng);" +
		"    var request = {" +
			"        location : currentLocation," +
			"        radius : radius," +
			"        query : searchAddress" +
		"    };" +
		"    service.textSearch(request, mySpinSearchCallback);" +
	"}" +
	"" +
	"function mySpinSearchCallback(results, status) {" +
		"    if (status == google.maps.places.PlacesServiceStatus.OK) {" +
			"        for (var i = 0; i < results.length; i++) {" +
				"            var place = results[i];" +
				"            window.MySpinJavaScriptHandler.mySpinAddSearchResult(place.formatted_address, place.name, place.geometry.location.lat(), place.geometry.location.lng());" +
			"        }" +
			"        window.MySpinJavaScriptHandler.mySpinOnSearchForPlacesFinished('OK');" +
		"    } else if (status == google.maps.places.PlacesServiceStatus.REQUEST_DENIED) {" +
			"        window.MySpinJavaScriptHandler.mySpinOnSearchForPlacesFinished('REQUEST_DENIED');" +
		"    } else if (status == google.maps.places.PlacesServiceStatus.ZERO_RESULTS) {" +
			"        window.MySpinJavaScriptHandler.mySpinOnSearchForPlacesFinished('ZERO_RESULTS');" +
		"    } else if (status == google.maps.places.PlacesServiceStatus.OVER_QUERY_LIMIT) {" +
			"        window.MySpinJavaScriptHandler.mySpinOnSearchForPlacesFinished('OVER_QUERY_LIMIT');" +
		"    } else if (status == google.maps.places.PlacesServiceStatus.UNKNOWN_ERROR) {" +
			"        window.MySpinJavaScriptHandler.mySpinOnSearchForPlacesFinished('UNKNOWN_ERROR');" +
		"    } else if (status == google.maps.places.PlacesServiceStatus.INVALID_REQUEST) {" +
			"        window.MySpinJavaScriptHandler.mySpinOnSearchForPlacesFinished('INVALID_REQUEST');" +
		"    } else if (status == google.maps.places.PlacesServiceStatus.ERROR) {" +
			"        window.MySpinJavaScriptHandler.mySpinOnSearchForPlacesFinished('ERROR');" +
		"    }" +
	"}";

}
