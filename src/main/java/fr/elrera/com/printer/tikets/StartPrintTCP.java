package fr.elrera.com.printer.tikets;

import android.graphics.Bitmap;

import com.starmicronics.starioextension.ICommandBuilder;
import com.starmicronics.starioextension.StarIoExt;

import java.io.OutputStream;
import java.net.Socket;

/**
 * Sends a bitmap as one receipt to a Star printer over raw TCP. The public methods differ only in
 * the emulation, which decides the command bytes.
 */
public class StartPrintTCP {

    public void printStarGraphic(Bitmap bitmap,String ip,int delayDivisor) throws  Exception{
        //initialisation du formeur de commande
        ICommandBuilder builder = StarIoExt.createCommandBuilder(StarIoExt.Emulation.StarGraphic);
         byte[] command = getCommands(builder,bitmap);
         printCommandWithTCPConnection(command,ip,true,delayDivisor);
    }

    public void printStarLine(Bitmap bitmap,String ip,int delayDivisor) throws  Exception{
        //initialisation du formeur de commande
        ICommandBuilder builder = StarIoExt.createCommandBuilder(StarIoExt.Emulation.StarLine);
        byte[] command = getCommands(builder,bitmap);
        printCommandWithTCPConnection(command,ip,true,delayDivisor);
    }

    public void printStarDotImpact(Bitmap bitmap,String ip,int delayDivisor) throws  Exception{
        //initialisation du formeur de commande
        ICommandBuilder builder = StarIoExt.createCommandBuilder(StarIoExt.Emulation.StarDotImpact);
        byte[] command = getCommands(builder,bitmap);
        printCommandWithTCPConnection(command,ip,true,delayDivisor);
    }

    public void printStarEscPosMobile(Bitmap bitmap,String ip,int delayDivisor) throws  Exception{
        //initialisation du formeur de commande
        ICommandBuilder builder = StarIoExt.createCommandBuilder(StarIoExt.Emulation.EscPosMobile);
        byte[] command = getCommands(builder,bitmap);
        printCommandWithTCPConnection(command,ip,true,delayDivisor);
    }

    public void printStartPRNT(Bitmap bitmap,String ip,int delayDivisor) throws  Exception{
        //initialisation du formeur de commande
        ICommandBuilder builder = StarIoExt.createCommandBuilder(StarIoExt.Emulation.StarPRNT);
        byte[] command = getCommands(builder,bitmap);
        printCommandWithTCPConnection(command,ip,true,delayDivisor);
    }

    /**
     * One bitmap followed by a cut makes one document. Commands appended after endDocument are not
     * part of the returned bytes.
     */
    private byte[] getCommands(ICommandBuilder builder, Bitmap bitmap){
        builder.beginDocument();

        //Ecrire image to star printer
        builder.appendBitmap(bitmap,false);

        builder.appendCutPaper(ICommandBuilder.CutPaperAction.PartialCutWithFeed); // TODO: chick if emit next commande "PartialCutWithFeed" OR "PartialCut"

        builder.endDocument();
        return builder.getCommands();
    }

    /**
     * Always connects to port 9100 of ip. At most two attempts are made, and the second failure is
     * rethrown; an interrupted wait is rethrown at once.
     */
    private void printCommandWithTCPConnection(byte[] command,String ip,Boolean resendIfError,int delayDivisor) throws Exception{
        try {
            try (Socket socket = new Socket(ip, 9100)) {
                OutputStream outputStream = socket.getOutputStream();
                outputStream.write(command);
                // give the printer time to process the data before closing
                int computeWaitTime = command.length / delayDivisor;
                if (computeWaitTime > 0) {
                    Thread.sleep(computeWaitTime);
                }
                outputStream.flush();
                outputStream.close();
            }
        } catch (Exception e) {
            if (resendIfError && !(e instanceof InterruptedException)){
                // Resends the whole command, even if part of it was already written.
                printCommandWithTCPConnection(command,ip,false,delayDivisor);
                return;
            }
            throw e;
        }
    }
}
