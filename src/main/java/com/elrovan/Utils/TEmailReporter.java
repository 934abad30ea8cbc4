/*
 * Builds and sends support report emails. Their SMTP settings, sender, recipient and body text
 * come from the application context. BuildReportMessage assembles a multipart message from a
 * plain-text summary plus optional zip attachments of the log folder, the collected config files
 * and extra files, writing each zip into a folder the caller supplies. The attachments read those
 * zips only when the message is sent, so the folder must outlive the send. SendSimpleReportMessage
 * runs the whole cycle synchronously, BackgroundSendMessage sends a built message on a new thread,
 * and the methods log failures rather than throw them.
 */
package com.elrovan.Utils;

import com.elrovan.Application.TApplicationContext;

import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.Paths;
import java.nio.file.StandardCopyOption;
import java.util.List;
import java.util.Properties;
import java.util.concurrent.CancellationException;

import javax.activation.DataHandler;
import javax.activation.FileDataSource;
import javax.mail.Authenticator;
import javax.mail.Message;
import javax.mail.PasswordAuthentication;
import javax.mail.Session;
import javax.mail.Transport;
import javax.mail.internet.InternetAddress;
import javax.mail.internet.MimeBodyPart;
import javax.mail.internet.MimeMessage;
import javax.mail.internet.MimeMultipart;

import org.apache.logging.log4j.LogManager;

public class TEmailReporter {

    public static void SendSimpleReportMessage(String subject, String internalDetails)
    {
        Path baseFolder = null;
        try
        {
            baseFolder = TFileUtils.CreateTempFolder();
            // Empty user email and details leave those lines out of the body, and logs and configs
            // are attached with no cancellation token.
            Message message = BuildReportMessage(subject, baseFolder, internalDetails, "", "", true, true, null);
            // Must run before RemovePath, because the attachments are read from files in
            // baseFolder while sending.
            Transport.send(message);
        }
        catch (Exception ex)
        {
            LogManager.getLogger(TEmailReporter.class).error("SendSimpleReportMessage failed!", ex);
        }
        finally
        {
            if(baseFolder != null)
                TFileUtils.RemovePath(baseFolder);
        }
    }

    public static Message BuildReportMessage(String subject, Path baseTempFolder, String internalDetails, String userEmail,
                                             String userDetails, boolean attachLogs, boolean attachConfig,
                                             CancellationToken cancelToken)
    {
        // This overload attaches no extra files.
        return BuildReportMessage(subject, baseTempFolder, internalDetails, userEmail, userDetails, attachLogs, attachConfig,
                null, cancelToken);
    }

    public static Message BuildReportMessage(String subject, Path baseTempFolder, String internalDetails, String userEmail,
                                                    String userDetails, boolean attachLogs, boolean attachConfig,
                                                    List<Path> additionalFilesToAttach, CancellationToken cancelToken)
    {
        Path logsZipFile = null;
        Path cfgZipFile = null;

        // Any exception, including the CancellationException thrown below, is logged at info level
        // and turns into a null return.
        try
        {
            Properties props = new Properties();
            props.put("mail.smtp.auth", "true");
            // smtpTLS accepts the boolConvert words such as "yes" or "1"; a null or unrecognised
            // value disables STARTTLS.
            props.put("mail.smtp.starttls.enable",
                    TDataConvertionUtils.boolConvert(TApplicationContext.GetInstance().GetApplicationProperty("smtpTLS"), false) ? "true" : "false");
            // Properties rejects null values, so if GetApplicationProperty returns null for smtpIP
            // or smtpPort the put throws and the method returns null.
            props.put("mail.smtp.host", TApplicationContext.GetInstance().GetApplicationProperty("smtpIP"));
            props.put("mail.smtp.port", TApplicationContext.GetInstance().GetApplicationProperty("smtpPort"));
            // Both timeouts are in milliseconds: 15 s to connect and 50 s for socket reads.
            props.put("mail.smtp.connectiontimeout", "15000");
            props.put("mail.smtp.timeout", "50000");

            // The user name and password are held only by the authenticator below, so they are not
            // in this log.
            for(var e : props.entrySet())
                LogManager.getLogger(TEmailReporter.class).info("[" + e.getKey() + "]=[" + e.getValue() + "]");

            Session session = Session.getInstance(props,
                    new Authenticator() {
                        protected PasswordAuthentication getPasswordAuthentication() {
                            // Credentials are read from the application context whenever the
                            // session asks for them, not when the message is built.
                            return new PasswordAuthentication(TApplicationContext.GetInstance().GetApplicationProperty("smtpUser"),
                                                                TApplicationContext.GetInstance().GetApplicationProperty("smtpPassword"));
                        }
                    });

            Message message = new MimeMessage(session);
            message.setFrom(new InternetAddress(TApplicationContext.GetInstance().GetApplicationProperty("fromEmail")));
            // InternetAddress.parse accepts a comma-separated list, so supportEmail may name
            // several recipients.
            message.setRecipients(
                    Message.RecipientType.TO,
                    InternetAddress.parse(TApplicationContext.GetInstance().GetApplicationProperty("supportEmail")));
            // For example, subject "Crash" with app name "X" becomes "Crash [X]"; a null or empty
            // subject gets the generic report title instead.
            if(subject != null && !subject.isEmpty())
            {
                message.setSubject(subject + " [" + TApplicationContext.GetInstance().GetAppName() + "]");
            }
            else
            {
                message.setSubject("Report message from [" + TApplicationContext.GetInstance().GetAppName() + "]");
            }

            MimeMultipart multipart = new MimeMultipart();
            {
                StringBuilder str = new StringBuilder();
                // Lines end with a bare carriage return. Optional lines are skipped when their
                // value is null or empty, and internal details come last after a dashed separator.
                str.append("AppName: "); str.append(TApplicationContext.GetInstance().GetAppName()); str.append("\r");
                str.append("Version: "); str.append(TApplicationContext.GetInstance().GetAppVersion()); str.append("\r");
                str.append("AppTitle: "); str.append(TApplicationContext.GetInstance().GetAppTitle()); str.append("\r");
                String tmpStr = TApplicationContext.GetInstance().GetApplicationProperty("supportProjectName");
                if(tmpStr != null && !tmpStr.isEmpty())
                {
                    str.append("Support Project Name: "); str.append(tmpStr); str.append("\r");
                }
                if(userEmail != null && !userEmail.isEmpty())
                {
                    str.append("User email: "); str.append(userEmail); str.append("\r");
                }
                if(userDetails != null && !userDetails.isEmpty())
                {
                    str.append("User details: "); str.append(userDetails); str.append("\r");
                }
                if(internalDetails != null && !internalDetails.isEmpty())
                {
                    str.append("\r\r--------------\rDetails: "); str.append(internalDetails);str.append("\r");
                }

                MimeBodyPart textPart = new MimeBodyPart();
                textPart.setText(str.toString());
                multipart.addBodyPart(textPart);
            }

            if(attachLogs) // Attach logs to email
            {
                // The zip is written before the body part refers to it, and it stays in
                // baseTempFolder because the attachment reads it only at send time.
                logsZipFile = TFileUtils.GetTempFilePath(baseTempFolder, "logs", ".zip");
                TZipHelper.packFolder(Paths.get(TApplicationContext.GetInstance().GetLogFolder()), logsZipFile, cancelToken);

                MimeBodyPart attachment = new MimeBodyPart();
                FileDataSource fds = new FileDataSource(logsZipFile.toFile());
                attachment.setDataHandler(new DataHandler(fds));
                attachment.setFileName("logs.zip");
                multipart.addBodyPart(attachment);
            }

            // This check runs after log packing, so a cancel that arrives during packing stops the
            // work before the config and extra-file steps.
            if(cancelToken != null && cancelToken.isCancelled())
                throw new CancellationException();

            if(attachConfig) // Then attach user configs files
            {
                var configsFolder = TApplicationContext.GetInstance().CollectConfigFilesToFolder();
                // A null folder adds no config attachment. The collected copy is deleted once
                // zipped, since only the zip is needed.
                if(configsFolder != null)
                {
                    cfgZipFile = TFileUtils.GetTempFilePath(baseTempFolder, "userConfigs", ".zip");
                    TZipHelper.packFolder(configsFolder, cfgZipFile, cancelToken);
                    TFileUtils.RemovePath(configsFolder);

                    MimeBodyPart attachment2 = new MimeBodyPart();
                    FileDataSource fds2 = new FileDataSource(cfgZipFile.toFile());
                    attachment2.setDataHandler(new DataHandler(fds2));
                    attachment2.setFileName("userConfigs.zip");
                    multipart.addBodyPart(attachment2);
                }
            }

            if(additionalFilesToAttach != null)
            {
                Path addFolder = null;
                try
                {
                    addFolder = TFileUtils.CreateTempFolder();
                    for(Path p : additionalFilesToAttach)
                    {
                        if(p.toFile().exists())
                        {
                            LogManager.getLogger(TEmailReporter.class).info("copy [" + p + "] to [" + addFolder.resolve(p.getFileName()) + "]");
                            // Without REPLACE_EXISTING, two paths with the same file name make the
                            // second copy throw, so the whole build returns null. Paths that do
                            // not exist are skipped.
                            Files.copy(p, addFolder.resolve(p.getFileName()), StandardCopyOption.COPY_ATTRIBUTES);
                        }
                    }

                    var addZipFile = TFileUtils.GetTempFilePath(baseTempFolder, "additionals", ".zip");
                    // Packing runs even when no file was copied, because the attachment depends
                    // only on the list being non-null.
                    TZipHelper.packFolder(addFolder, addZipFile, cancelToken);

                    MimeBodyPart attachment2 = new MimeBodyPart();
                    FileDataSource fds2 = new FileDataSource(addZipFile.toFile());
                    attachment2.setDataHandler(new DataHandler(fds2));
                    attachment2.setFileName("additionals.zip");
                    multipart.addBodyPart(attachment2);
                }
                finally
                {
                    // The folder of copies is removed on success and on failure, while the zip
                    // stays in baseTempFolder.
                    TFileUtils.RemovePath(addFolder);
                }
            }


            message.setContent(multipart);
            return message;
        }
        catch (Exception ex)
        {
            LogManager.getLogger(TEmailReporter.class).info("BuildReportMessage failed", ex);
        }
        return null;
    }

    public static void BackgroundSendMessage(Message message)
    {
        // The caller gets no result and a failure is only logged. Since attachments are read
        // during the send, their temporary folder must not be removed until this thread has
        // finished.
        Thread sendThread = new Thread(() -> {
            try
            {
                Transport.send(message);
            }
            catch (Exception ex)
            {
                LogManager.getLogger(TEmailReporter.class).error("EMail sending failed!", ex);
            }
        });
        sendThread.start();
    }
}
