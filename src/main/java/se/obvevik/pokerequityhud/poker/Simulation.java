/*
 * Runs the same Monte Carlo tally as OmahaSimulation, with five opponents and 10000 repetitions,
 * but does all the work in the constructor, so creating a Simulation blocks until every deal is
 * scored. Each repetition builds a fresh SlimDeck and requests the known cards first. It then
 * fills the four-card hand, five-card board and each opponent at random, scores them with
 * OmahaHand and updates wins, losses and ties per opponent count. main walks every four-card
 * starting hand and prints Java source for a class holding a HashMap from card names to win rates.
 */
package se.obvevik.pokerequityhud.poker;

import java.util.ArrayList;

public class Simulation {
    public static int repetitions=10000;
    public static int nrOpponents = 5;
    private static int HAND_SIZE = 4;
    public int[] wins; // Bara första spelaren vinner
    public int[] losses; // Dödat av någon annan
    public float[] ties; // Delar segern

    Card kort;

    /**
     * privateCards and commonCards are only read, so the same lists serve every repetition.
     */
    public Simulation(ArrayList<Card> privateCards, ArrayList<Card> commonCards, ArrayList<Card> knownOpponentCards) {
        wins = new int[nrOpponents];
        losses = new int[nrOpponents];
        ties = new float[nrOpponents];
        for (int i = 0; i < repetitions; i++) {
            // Stoppa in de kända korten
            ArrayList<Card> privateCardsTemp = new ArrayList<>();
            ArrayList<Card> commonCardsTemp = new ArrayList<>();
            ArrayList<ArrayList<Card>> opponentCards = new ArrayList<>();

            // Running maximum over opponents 0 to k, so slot k of every array counts outcomes
            // against the first k+1 opponents.
            long bestOpponentValue = 0;

            Deck deck = new SlimDeck();

            for (Card kort : privateCards)
                privateCardsTemp.add(deck.getCard(kort));

            // Drag slump för resten
            while (privateCardsTemp.size() < HAND_SIZE)
                privateCardsTemp.add(deck.getRandomCard());

            for (Card kort : commonCards)
                commonCardsTemp.add(deck.getCard(kort));

            while (commonCardsTemp.size() < 5)
                commonCardsTemp.add(deck.getRandomCard());


            for (int opponent = 0; opponent < nrOpponents; ++opponent) {
                ArrayList<Card> opponentHand = new ArrayList<>();

                while (opponentHand.size() < HAND_SIZE)
                    opponentHand.add(deck.getRandomCard());

                opponentCards.add(opponentHand);
            }

            OmahaHand hand = new OmahaHand(privateCardsTemp, commonCardsTemp);
            // Prints one line for the hand and one per opponent every repetition, which is 60000
            // lines per Simulation with the default settings. They go to standard error, so the
            // source that main prints stays clean.
            System.err.println("private hand: "+hand.toString());

            // Counts the hand plus each opponent so far that matched its score; e.g. two matching
            // opponents give the second one a 1/3 share.
            float denominator = 1;
            for (int opponent = 0; opponent < nrOpponents; ++opponent) {

                OmahaHand opponentHand = new OmahaHand(opponentCards.get(opponent), commonCardsTemp);
                System.err.println("Opponent hand: "+opponentHand.toString());
                if (opponentHand.getScore() > bestOpponentValue)
                    bestOpponentValue = opponentHand.getScore();

                boolean win = hand.getScore() > bestOpponentValue;

                if (win)
                    ++wins[opponent];
                else {
                    if (bestOpponentValue > hand.getScore())
                        ++losses[opponent];
                    else {
                        if (opponentHand.getScore() == hand.getScore())
                            ++denominator;

                        ties[opponent] += 1.0f/denominator;
                    }
                }
            }


        }
    }


    public static void main(String[] args) {
        System.out.println("class CalculatedHoldemPreflops{");
        System.out.println("    public HashMap<String, float[]> omahaPreflops=new HashMap<>();");
        System.out.println("    public CalculatedHoldemPreflops(){");

        // Every set of four distinct indices 0 to 51 comes up once, 270725 hands in all, with
        // index n giving suit n/13 and rank n%13.
        for(int a=0;a<49;a++){
            for(int b=a+1;b<50;b++){
                for(int c=b+1;c<51;c++){
                    for(int d=c+1;d<52;d++){
                        ArrayList<Card> cards= new ArrayList<>();
                        cards.add(new Card(a/13,a%13));
                        cards.add(new Card(b/13,b%13));
                        cards.add(new Card(c/13,c%13));
                        cards.add(new Card(d/13,d%13));
                        ArrayList<Card> common=new ArrayList<>();
                        ArrayList<Card> opponents=new ArrayList<>();
                        // Construction runs the whole simulation, so the tallies are ready on the
                        // next line.
                        Simulation simulation=new Simulation(cards,common,opponents);
                        String equityString="new float[]{";
                        for(int i=0;i<nrOpponents;i++){
                            if(i>0)
                                equityString+=",";


                            // Only wins enter the printed value and tie shares are left out; e.g.
                            // 2600 wins out of 10000 print 0.26.
                            equityString+=(((float)simulation.wins[i])/repetitions);
                        }
                        equityString+="}";
                        System.out.println("        omahaPreflops.put(\""+cards.get(0).getCardName()+" "+cards.get(1).getCardName()+" "+cards.get(2).getCardName()+" "+cards.get(3).getCardName()+"\" ," + equityString + ");");
                    }
                }
            }
        }
        System.out.println("    }");
        System.out.println("}");


    }
}
