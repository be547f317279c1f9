package pl.tormedor.rpicamviewer2;

/**
 * Adds no behaviour; all handling is inherited from RpiWidget.
 */
public class RpiWidget_4_x_2 extends RpiWidget {
	//Represented 4x2 types of widget
}
