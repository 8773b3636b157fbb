package com.starmicronics.stario10.wlansetting

class NearbyAccessPointInfo
