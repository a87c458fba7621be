/*
 * Loads a precomputed map from four-card hands to equity arrays, ranks the hands by an equity
 * weighted by player count, and prints band banners plus a sample of hands as HTML lines.
 * cardArrayFromString parses card text into Card objects. genericCardString writes cards with the
 * real suits replaced by letters a to d, assigned in order of each suit's packed ranks. htmlString
 * swaps the letters S, H, D and C for HTML character references.
 */
package se.obvevik.pokerequityhud.poker;

import java.io.FileInputStream;
import java.io.IOException;
import java.io.ObjectInputStream;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

public class PremadeCalculations {

    static final String[] genericSuiteLetters = new String[]{"a","b","c","d"};

    /**
     * After upper-casing, each token is read as a suit character then a rank character and matched
     * against Card.suiteNames and Card.rankNames; an unmatched field stays -1, and a token shorter
     * than two characters, such as one left by a double space, makes substring throw.
     */
    public static ArrayList<Card> cardArrayFromString(String cards){
        cards=cards.toUpperCase();
        String[] list=cards.split(" ");
        ArrayList<Card>result=new ArrayList<>();
        for(String card:list){
            String strSuite=card.substring(0,1);
            String strRank=card.substring(1,2);
            int suite=-1;
            for (int i=0;i<4;i++){
                if(Card.suiteNames[i].equals(strSuite)){
                    suite=i;
                    break;
                }
            }
            int rank=-1;
            for (int i=0;i<13;i++){
                if(Card.rankNames[i].equals(strRank)){
                    rank=i;
                    break;
                }
            }
            result.add(new Card(suite,rank));
        }
        return result;
    }

    public static String htmlString(String cardString){
        return cardString.replace("S","&#x2660;").replace("H","&#x2665;").replace("D","&#x2666;").replace("C","&#x2663;");
    }

    public static String genericCardString(List<Card> cards){
        StringBuilder builder=new StringBuilder("");
        ArrayList<Card>cardsCopy=new ArrayList<>(cards);
        Collections.sort(cardsCopy);
        int[] suites=new int[4];
        for (Card card:cardsCopy){
            // Packs each suit's ranks into 4-bit groups with the newest lowest; rank+2 keeps every
            // group nonzero so the loop below can stop on 0. Example: ranks 3 then 5 in one suit
            // give (5<<4)+7 = 87. It relies on a suit holding at most seven cards, so the packed
            // int stays positive.
            suites[card.suite] = (suites[card.suite]<<4) + (card.rank+2);
        }
        int outSuite=0;
        // Each pass takes the suit with the largest packed value, keeping the lower index on ties,
        // and gives it the next letter; empty suits stay 0 and are never picked, so the loop ends
        // once all filled suits are written.
        while (true){
            int bestSuite=-1;
            int best=0;
            for (int i=0;i<suites.length;i++){
                if(suites[i]>best){
                    best=suites[i];
                    bestSuite=i;
                }
            }
            if(bestSuite==-1)
                break;
            // Reads groups from the low end, so the card added last comes out first: from 87 it
            // emits rankNames[5], then rankNames[3], each followed by a space, which leaves a
            // trailing space.
            while (best>0){
                int lowest=best&15;
                best>>=4;
                builder.append(genericSuiteLetters[outSuite]);
                builder.append(Card.rankNames[lowest-2]);
                builder.append(" ");
            }
            suites[bestSuite]=0;
            outSuite++;
        }
        return builder.toString();
    }

    public static void main(String[] argv){
        // On a read failure only a message is printed and the map stays empty, so the rest of main
        // prints nothing.
        HashMap<String,float[]>equities=new HashMap<>();
        try (FileInputStream fis=new FileInputStream("OmahaEquityHashMap");
             ObjectInputStream ois = new ObjectInputStream(fis))
        {
            equities=(HashMap<String, float[]>) ois.readObject();
        }
        catch (IOException ex)
        {
            System.out.println("IOException is caught");
        }
        catch (ClassNotFoundException ex)
        {
            System.out.println("ClassNotFoundException caught");
        }

        HashMap<String,Float>equityByCardHash=new HashMap<>();
        for (HashMap.Entry<String, float[]>entry:equities.entrySet()){
            String cards=entry.getKey();
            float equity=0;
            float[] win=entry.getValue();
            // Weights slot i by i+2 and averages over ten; if slot i holds equity against i+1
            // opponents, as OmahaSimulation produces, that weight is the player count. Example:
            // 0.5 in every slot gives 0.5*65/10 = 3.25. Each array must hold at least ten values.
            for(int i=0;i<10;i++){
                equity+=win[i]*(i+2);
            }
            equity/=10;
            equityByCardHash.put(cards,equity);
        }
        ArrayList<Map.Entry<String, Float>> arrayList = new ArrayList<>(equityByCardHash.entrySet());
        // Ascending order, so the weakest hands by this weighted measure come first.
        Collections.sort(arrayList, new Comparator<Map.Entry<String, Float>>()
        {
            @Override
            public int compare(Map.Entry<String, Float> s1, Map.Entry<String, Float> s2)
            {
                return s1.getValue().compareTo(s2.getValue());
            }
        });

        ArrayList<String>ordered=new ArrayList<>(270725);
        int currentGroup=-1;
        int i=0;
        for (Map.Entry<String, Float>entry:arrayList){
            // 270725 is the number of four-card sets from 52 cards; i*10/270725 runs from 0 to 9,
            // so group falls from 10 to 1, the first banner reads 90 - 100 and the last 0 - 10.
            int group=10-i*10/270725;
            float value=entry.getValue();
            String key=entry.getKey();
            float[]equity=equities.get(key);
            String stringList="";
            for(float z:equity)
                stringList+=" "+z;
            if(currentGroup!=group) {
                System.out.println("=====================     " + (group-1)*10 + " - "+group*10+"        =========================");
                System.out.println();
                System.out.println();
                System.out.println();
            }
            // Prints 68 evenly spaced hands plus the very last one, each showing equity[0], the
            // first stored slot, not the weighted value.
            if(i%4008==0 || i==270724)
                System.out.println("<br/>"+htmlString(key)+" ("+String.format("%.2f", equity[0])+")");
            ++i;
            ordered.add(key);
            currentGroup=group;
        }
    }


}
