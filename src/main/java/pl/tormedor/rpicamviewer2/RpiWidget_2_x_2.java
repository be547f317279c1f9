package pl.tormedor.rpicamviewer2;

/**
 * Adds no behaviour; all handling is inherited from RpiWidget.
 */
public class RpiWidget_2_x_2 extends RpiWidget {
	//Represented 2x2 types of widget
}
