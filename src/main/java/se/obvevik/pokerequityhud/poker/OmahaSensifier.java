/*
 * Omaha settings for BoardSensifier: four-card hands, boards of three to five cards and crowd
 * amplification 1.5, behind a lazy shared instance.
 */
package se.obvevik.pokerequityhud.poker;

public class OmahaSensifier extends BoardSensifier{
	private static BoardSensifier omahaInstance;
	public static BoardSensifier getInstance(){
		if(omahaInstance == null){
			omahaInstance = new OmahaSensifier();
		}
		return omahaInstance;
	}

	public OmahaSensifier(){
		super();
		HAND_SIZE = 4;
		MIN_BOARD_SIZE = 3;
		MAX_BOARD_SIZE = 5;
		CROWD_AMPLIFICATION = 1.5;
	}		
}
