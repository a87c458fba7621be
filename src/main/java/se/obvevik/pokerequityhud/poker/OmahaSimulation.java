/*
 * Estimates by Monte Carlo how often a four-card Omaha hand wins against one up to nrOpponents
 * random opponents. Each run() repetition builds a fresh SlimDeck and takes the known private and
 * board cards from it. It then deals random cards to fill the hand, a five-card board and every
 * opponent, scores each with OmahaHand and tallies the outcome for each opponent count. main
 * enumerates starting hands, runs one simulation per hand on a thread and waits for it, then
 * prints Java source for a class whose HashMap maps each hand's card names to its equity array.
 */
package se.obvevik.pokerequityhud.poker;

import java.util.ArrayList;

public class OmahaSimulation implements Runnable {
    /**
     * Static and read both by run() and by main's division, so it must not change between a
     * simulation starting and its tallies being turned into equity.
     */
    public static int repetitions=10800;
    public static int nrOpponents = 10;
    private static int HAND_SIZE = 4;
    /**
     * Slot k counts outcomes against the first k+1 opponents, because bestOpponentValue in run()
     * is a running maximum; wins and losses hold repetition counts, while ties holds fractional
     * shares.
     */
    public int[] wins; // Bara första spelaren vinner
    public int[] losses; // Dödat av någon annan
    public float[] ties; // Delar segern

    ArrayList<Card> knownPrivateCards;
    ArrayList<Card> knownCommonCards;
    ArrayList<Card> knownOpponentCards;

    Card kort;

    public OmahaSimulation(ArrayList<Card> knownPrivateCards, ArrayList<Card> knownCommonCards, ArrayList<Card> knownOpponentCards) {
        wins = new int[nrOpponents];
        losses = new int[nrOpponents];
        ties = new float[nrOpponents];
        this.knownPrivateCards=knownPrivateCards;
        this.knownCommonCards=knownCommonCards;
        this.knownOpponentCards=knownOpponentCards;
    }

    @Override
    public void run() {
        for (int i = 0; i < repetitions; i++) {
            // Stoppa in de kända korten
            ArrayList<Card> privateCards = new ArrayList<>();
            ArrayList<Card> commonCards = new ArrayList<>();
            ArrayList<ArrayList<Card>> opponentCards = new ArrayList<>();

            long bestOpponentValue = 0;

            // A new deck per repetition makes every deal start from a full deck, and the known
            // cards are requested before any random draw.
            Deck deck = new SlimDeck();

            for (Card kort : knownPrivateCards)
                privateCards.add(deck.getCard(kort));

            // Drag slump för resten
            while (privateCards.size() < HAND_SIZE)
                privateCards.add(deck.getRandomCard());

            for (Card kort : knownCommonCards)
                commonCards.add(deck.getCard(kort));

            while (commonCards.size() < 5)
                commonCards.add(deck.getRandomCard());


            for (int opponent = 0; opponent < nrOpponents; ++opponent) {
                ArrayList<Card> opponentHand = new ArrayList<>();

                while (opponentHand.size() < HAND_SIZE)
                    opponentHand.add(deck.getRandomCard());

                opponentCards.add(opponentHand);
            }

            Hand hand = new OmahaHand(privateCards, commonCards);

            // Counts the hand itself plus every opponent so far whose score matched it; it only
            // grows within a repetition, so each further tie splits finer.
            float denominator = 1;
            for (int opponent = 0; opponent < nrOpponents; ++opponent) {

                Hand opponentHand = new OmahaHand(opponentCards.get(opponent), commonCards);
                if (opponentHand.getScore() > bestOpponentValue)
                    bestOpponentValue = opponentHand.getScore();

                // Winning means beating the highest score among opponents 0 to opponent, not just
                // this one; an equal best goes to the tie branch.
                boolean win = hand.getScore() > bestOpponentValue;

                if (win)
                    ++wins[opponent];
                else {
                    if (bestOpponentValue > hand.getScore())
                        ++losses[opponent];
                    else {
                        if (opponentHand.getScore() == hand.getScore())
                            ++denominator;

                        // Example: opponent 0 ties, so denominator becomes 2 and ties[0] gains
                        // 0.5; a weaker opponent 1 leaves the best unchanged, lands here again and
                        // ties[1] also gains 0.5; a third, tying opponent makes the share 1/3 in
                        // ties[2].
                        ties[opponent] += 1.0f/denominator;
                    }
                }
            }


        }
    }

    /**
     * Holds the System.out monitor for the println, so output from other code that also
     * synchronizes on System.out cannot interleave with it.
     */
    public void safePrintln(String message)
    {
        synchronized(System.out)
        {
            System.out.println(message);
        }
    }


    public static void main(String[] args) throws InterruptedException {
        System.out.println("class CalculatedOmahaPreflops{");
        System.out.println("    public HashMap<String, float[]> omahaPreflops=new HashMap<>();");
        System.out.println("    public CalculatedOmahaPreflops(){");

        Thread[] hands = new Thread[4];
        OmahaSimulation[] simulations = new OmahaSimulation[4];

        // b, c and d each start above the previous index, so every set of distinct indices in
        // range comes up once, in ascending order; index n becomes suit n/13 and rank n%13, e.g.
        // 50 gives suit 3, rank 11.
        for(int a=48;a<49;a++){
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
                        OmahaSimulation simulation=new OmahaSimulation(cards,common,opponents);
                        hands[0] = new Thread(simulation);
                        hands[0].start();
                        simulations[0]=simulation;
                        for (int handNr=0;handNr<1;handNr++) {// only hands[0] is started for each hand
                            // join blocks until run() has finished, so every tally is complete
                            // before it is read below.
                            hands[handNr].join();
                            simulation=simulations[handNr];
                            String equityString = "new float[]{";
                            for (int i = 0; i < nrOpponents; i++) {
                                if (i > 0)
                                    equityString += ",";
                                // Equity against i+1 opponents is wins plus tie shares over
                                // repetitions; e.g. 5400 wins and 300 in tie shares over 10800
                                // give about 0.528.
                                equityString += ((simulation.wins[i] + simulation.ties[i]) / repetitions);
                            }
                            equityString += "}";
                            System.out.println("        omahaPreflops.put(\""+simulation.knownPrivateCards.get(0).getCardName()+" "+simulation.knownPrivateCards.get(1).getCardName()+" "+simulation.knownPrivateCards.get(2).getCardName()+" "+simulation.knownPrivateCards.get(3).getCardName()+"\" ," + equityString + ");");
                        }
                    }
                }
            }
        }
        System.out.println("    }");
        System.out.println("}");
    }
}
