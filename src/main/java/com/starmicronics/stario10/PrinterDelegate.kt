package com.starmicronics.stario10

abstract class PrinterDelegate
