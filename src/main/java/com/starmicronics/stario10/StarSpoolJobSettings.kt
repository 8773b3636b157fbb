package com.starmicronics.stario10

class StarSpoolJobSettings
