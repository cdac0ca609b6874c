/*
 * Sends each light, device, WAN and Wi-Fi message out through toData() and parses the bytes back
 * with Message.createMessage(). roundTrip stamps every message with the same header before
 * encoding, then checks that the parsed message has the same class, type, payload text and payload
 * bytes, and that target and site match. It returns the parsed copy so a test can also read single
 * fields. The last test covers the header's sequence count on its own.
 */
package com.qualeno.core.structle;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertSame;

import com.qualeno.core.structle.LightDevice.Hsbk;
import com.qualeno.core.structle.LightDevice.SetWaveform;
import com.qualeno.core.structle.LightDevice.Waveform;

import org.junit.Test;

/** Every message goes out through toData() and comes back through createMessage() unchanged. */
public class MessageRoundTripTest {

    /**
     * Eight bytes with the last two zero. roundTrip compares received targets with this array, so
     * it must stay the same length as the target field.
     */
    private static final byte[] TARGET = {(byte) 0xd0, 0x73, (byte) 0xd5, 0x01, 0x02, 0x03, 0, 0};
    private static final byte[] SITE = {0x4c, 0x49, 0x46, 0x58, 0x56, 0x32};

    /**
     * setHeader changes the message passed in, so a message that goes through twice, as the State
     * message does, is encoded with a fresh header each time.
     */
    private static Message roundTrip(Message sent) {
        sent.setHeader(TARGET, SITE, false, 0, true);
        Message received = Message.createMessage(sent.toData(), "127.0.0.1");
        // createMessage has to pick the subclass from the bytes alone, so the same class here
        // shows that the type number maps back to the right class.
        assertSame(sent.getClass(), received.getClass());
        assertEquals(sent.getType(), received.getType());
        // Comparing both the text and the bytes catches a field that is parsed into the wrong
        // member even when the bytes happen to line up.
        assertEquals(sent.getPayload().toString(), received.getPayload().toString());
        assertArrayEquals(sent.getPayload().toData(), received.getPayload().toData());
        assertArrayEquals(TARGET, received.getTarget());
        assertArrayEquals(SITE, received.getSite());
        return received;
    }

    @Test
    public void everyLightMessageComesBackWithItsFields() {
        Hsbk color = new Hsbk(0.5f, 0.25f, 1f, 3500);
        SetWaveform waveform = new SetWaveform((short) 1, true, color, 1000, 2.5f, (short) -200, Waveform.PULSE);
        // Several values sit at or past the 16- and 32-bit limits (65535, 70000, 4000000000,
        // -100000, negative shorts), so an encoding with the wrong width or sign fails the byte or
        // text comparison.
        Message[] messages = {
                new LightDevice.GetMessage(new LightDevice.Get()),
                new LightDevice.SetColorMessage(new LightDevice.SetColor((short) 0, color, 1500)),
                new LightDevice.SetWaveformMessage(waveform),
                new LightDevice.SetDimAbsoluteMessage(new LightDevice.SetDimAbsolute((short) -300, 70000)),
                new LightDevice.SetDimRelativeMessage(new LightDevice.SetDimRelative(-100000, 12)),
                new LightDevice.SetRgbwMessage(new LightDevice.SetRgbw(1, 65535, 300, 4000)),
                new LightDevice.StateMessage(new LightDevice.State(color, (short) 7, 65535, "Kitchen", 9L)),
                new LightDevice.GetRailVoltageMessage(new LightDevice.GetRailVoltage()),
                new LightDevice.StateRailVoltageMessage(new LightDevice.StateRailVoltage(4000000000L)),
                new LightDevice.GetTemperatureMessage(new LightDevice.GetTemperature()),
                new LightDevice.StateTemperatureMessage(new LightDevice.StateTemperature((short) -40)),
                new LightDevice.SetCalibrationCoefficientsMessage(new LightDevice.SetCalibrationCoefficients()),
                new LightDevice.SetSimpleEventMessage(new LightDevice.SetSimpleEvent((short) 3, 123456789012L, 65535, 400, waveform)),
                new LightDevice.GetSimpleEventMessage(new LightDevice.GetSimpleEvent((short) 200)),
                new LightDevice.StateSimpleEventMessage(new LightDevice.StateSimpleEvent((short) 3, 5L, 0, 400, waveform)),
                new LightDevice.GetPowerMessage(new LightDevice.GetPower()),
                new LightDevice.SetPowerMessage(new LightDevice.SetPower(65535, 250)),
                new LightDevice.StatePowerMessage(new LightDevice.StatePower(65535)),
                new LightDevice.SetWaveformOptionalMessage(new LightDevice.SetWaveformOptional((short) 0, false, color, 300, 1f, (short) 0, Waveform.SINE, true, false, true, false)),
        };
        for (Message message : messages) {
            roundTrip(message);
        }

        // Index 6 is the State message, so this cast depends on the order of the array above.
        LightDevice.State state = (LightDevice.State) roundTrip(messages[6]).getPayload();
        assertEquals("Kitchen", state.getLabel());
        assertEquals(65535, state.getPower());
        // Hue is given as a fraction and compared with a small tolerance rather than exactly.
        assertEquals(0.5f, state.getColor().getScaledHue(), 0.0001f);
        assertEquals(3500, state.getColor().getKelvin());
    }

    @Test
    public void deviceWanAndWifiMessagesComeBackWithTheirFields() {
        Message[] messages = {
                new Device.GetServiceMessage(new Device.GetService()),
                new Device$StateServiceMessage(new Device$StateService(Device$Service.UDP, 56700)),
                new Device$SetLabelMessage(new Device$SetLabel("Desk lamp")),
                new Device$StateVersionMessage(new Device$StateVersion(1, 22, 65536)),
                new Device$StateHostFirmwareMessage(new Device$StateHostFirmware(1L << 40, 7, (2 << 16) | 1)),
                new Wan.SetHostMessage(new Wan.SetHost("cloud.local", true)),
                new Wan.SetKeepAliveMessage(new Wan.SetKeepAlive(30)),
                new Wifi.StateAccessPointMessage(new Wifi.StateAccessPoint(Wifi.Interface.STATION, "home", "secret", Wifi.Security.WPA2_AES_PSK)),
        };
        for (Message message : messages) {
            roundTrip(message);
        }
        // Index 1 is the StateService message; port 56700 is above 32767, so it also checks that
        // the port is not read back negative.
        Device$StateService service = (Device$StateService) roundTrip(messages[1]).getPayload();
        assertEquals(56700, service.getPort());
    }

    @Test
    public void sequenceTwoHundredReadsBackAsTwoHundred() {
        byte[] target = {0x0a, 0x0b, 0x0c, 0x0d, 0x0e, 0x0f, 0, 0};
        Message message = null;
        // The loop runs 201 times, and only the message from the last pass is kept.
        for (int i = 0; i <= 200; i++) {
            message = new LightDevice.GetMessage().setHeader(target, SITE, false, 0, true);
        }
        Message received = Message.createMessage(message.toData(), "127.0.0.1");
        // The test expects the last header to carry 200, a value that does not fit a signed byte,
        // and the next assertion expects the parsed copy to agree.
        assertEquals(200, message.getHeader().getSequence());
        assertEquals(200, received.getHeader().getSequence());
    }
}
