/*
 * Inspects package signing certificates through PackageManager. isDebugBuild and isReleaseBuild
 * read the signatures of the context's own package and compare each one's hex text against a
 * hard-coded certificate string. Both return true on the first match and log along the way. Any
 * exception is logged and yields false. listSignedPackages walks the installed packages whose
 * names start with a prefix and builds text, broken into lines with HTML-style break tags, listing
 * the subject, issuer and serial number of each signing certificate.
 */
package com.selrino.apphelpersa.util;

import android.content.Context;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.content.pm.Signature;

import com.selrino.apphelpersa.logging.AsyncFileLogger;

import java.io.ByteArrayInputStream;
import java.io.InputStream;
import java.security.cert.CertificateException;
import java.security.cert.CertificateFactory;
import java.security.cert.X509Certificate;
import java.util.List;

public class SignatureChecker {

    public static boolean isDebugBuild(Context context) {
        boolean result = false;
        try {
            PackageInfo packageInfo = context.getPackageManager().getPackageInfo(
                    context.getPackageName(), PackageManager.GET_SIGNATURES);
            int idx=0;
            // signatures can hold several entries, and each is checked in turn. idx only numbers
            // them in the log.
            for (Signature signature : packageInfo.signatures) {
                AsyncFileLogger.stripPackage("App signature hash "+(idx)+": " + signature.hashCode()+" a: "+ signature.toCharsString());
                String appAdebugSignature = "3082030d308201f5a003020102020428f1652b300d06092a864886f70d01010b05003037310b30090603550406130255533110300e060355040a1307416e64726f6964311630140603550403130d416e64726f6964204465627567301e170d3134303830393230303730305a170d3434303830313230303730305a3037310b30090603550406130255533110300e060355040a1307416e64726f6964311630140603550403130d416e64726f696420446562756730820122300d06092a864886f70d01010105000382010f003082010a0282010100bdfd180464af9c53c68772beb5188755d07a8552ea9c8b4787bc715012f93044d449c1c7db6d385593180e3730ffb7b15fa0443d404707b583b5ba99cb0845a8dca8b8f08f5fd84d2b4480b76866cf5b5bd5e80f3f9b5e4a9a265582754675c8141b70385272298c4b022493f31beb6eafab0e274c0f2e0769d2c5e1665dfac19d3fea54eea81e7a728e8c3ff03793d6af93672dca5d5f2a1f87caab87bd4098224d99b62627a945a22660c716a0171d6395a752c849f7e6004169a1dcfee8c74beef2698ab73b9a2792d9bfc2358b8558d284f9c468e87de5dbf752dfc9f39ac2aadc72c6fbe0f0580a050f815372fde037f7ef38b5473c9ba38e85604463d50203010001a321301f301d0603551d0e041604144cf9246daea0dc467b37076868474e59c551f7e6300d06092a864886f70d01010b050003820101008676f7283173d24d4ab0436cca0a6f7e9f8e232ffbbae0f7bc0b180d32617ecf2c5e4136f9cb6092e827bc110fdfc1d8b156bb6e21fff1bc445c8786a5328f0bb10d8eb25b1fd81f3896cd549829fd4c5242cd4105f5a2b2ca79eaff0908b98fb1ed27ba896527b80aa7373a00e6af6214e2f655704ddd24b87d5646e39507bb35443fbf62840319109dadb7568f69233b50ae78d0d494eaa7877fe693a9755c2f8e2f2f6fbd719c1f2fea6a348742c8262a974982d22c168ddbe2518dbb9c78bd9637bae4b933a8f299e927e6b400186b533f0ecaf18cad93c22c6e1faf450569cfe1dec52cce46e653c842bb985eddb31131f8841138fae4442f927fdacfaa";
                // toCharsString gives the signature bytes as lowercase hex, two characters per
                // byte. The whole string must equal the constant exactly.
                if ( signature.toCharsString().equals(appAdebugSignature) ) {
                    result = true;
                    AsyncFileLogger.stripPackage("This is a debug build!");
                    break;
                }
                idx++;
            }
        } catch (Exception ex) {
            AsyncFileLogger.error("Exception on checking signature "+ AsyncFileLogger.stackTraceToString(ex));
        }
        return result;
    }

    public static boolean isReleaseBuild(Context context) {
        boolean result = false;
        try {
            PackageInfo packageInfo = context.getPackageManager().getPackageInfo(
                    context.getPackageName(), PackageManager.GET_SIGNATURES);
            int idx=0;
            for (Signature signature : packageInfo.signatures) {
                AsyncFileLogger.stripPackage("App signature hash "+(idx)+": " + signature.hashCode()+" length: "+ signature.toCharsString().length());
                // Logs the hex text in 64-character pieces and then its first 384 characters. If
                // the string is shorter than that, substring throws and the catch block ends the
                // loop with false, leaving any later signatures unchecked.
                AsyncFileLogger.stripPackage("App signature x1: "+signature.toCharsString().substring(0,64));
                AsyncFileLogger.stripPackage("App signature x2: "+signature.toCharsString().substring(64,64+64));
                AsyncFileLogger.stripPackage("App signature x3: "+signature.toCharsString().substring(128,128+64));
                AsyncFileLogger.stripPackage("App signature x4: "+signature.toCharsString().substring(192,192+64));
                AsyncFileLogger.stripPackage("App signature x5: "+signature.toCharsString().substring(0,384));
                // only the leading 384 characters of the certificate are compared
                String appAreleaseSignature = "308209453082052da0030201020204246ec2e8300d06092a864886f70d01010d05003053310b300906035504061302555331183016060355040a130f57616b655265616c6974792e636f6d31143012060355040b130b446576656c6f706d656e74311430120603550403130b417070205075626c697368301e170d3137303230373133323034325a170d3434303632353133323034325a3053310b300906035504061302555331183016060355040a130f57616b655265616c6974792e636f6d";
                AsyncFileLogger.stripPackage("App signature string length: "+appAreleaseSignature.length());
                // Comparing 384 hex characters means comparing the first 192 bytes of the
                // certificate. The equality can hold only if the constant is exactly 384
                // characters long, which the length logged just above shows.
                if ( signature.toCharsString().substring(0,384).equals(appAreleaseSignature) ) {
                    result = true;
                    AsyncFileLogger.stripPackage("This is a release build!");
                    break;
                }
                idx++;
            }
        } catch (Exception ex) {
            AsyncFileLogger.error("Exception on checking signature "+ AsyncFileLogger.stackTraceToString(ex));
        }
        return result;
    }

    public static StringBuilder listSignedPackages(Context context, String startsWithPackage){
        StringBuilder b=new StringBuilder();
        PackageManager pm = context.getPackageManager();
        List<PackageInfo> packages = pm.getInstalledPackages(PackageManager.GET_SIGNATURES);
        CertificateFactory certFactory;
        X509Certificate cert;
        // A null prefix becomes empty, and every package name starts with the empty string, so all
        // installed packages are listed.
        if (startsWithPackage==null) startsWithPackage="";
        for (PackageInfo packageInfo : packages) {
            // The label is loaded for every installed package, even ones the prefix filter then
            // skips.
            String appName = packageInfo.applicationInfo.loadLabel(pm).toString();
            String packageName=packageInfo.packageName;
            if (!packageName.startsWith(startsWithPackage)) continue;
            b.append("<br>" + appName + " / " + packageName + "<br>");
            for (Signature signature : packageInfo.signatures) {
                byte[] signatureBytes = signature.toByteArray();
                InputStream certStream = new ByteArrayInputStream(signatureBytes);
                try {
                    certFactory = CertificateFactory.getInstance("X509");
                    // A new X.509 CertificateFactory is obtained for each signature. If
                    // getInstance or generateCertificate throws CertificateException, that
                    // signature adds no lines and nothing is logged.
                    cert = (X509Certificate) certFactory.generateCertificate(certStream);
                    b.append("Certificate subject: " + cert.getSubjectDN() + "<br>");
                    b.append("Certificate issuer: " + cert.getIssuerDN() + "<br>");
                    b.append("Certificate serial number: " + cert.getSerialNumber() + "<br>");
                    b.append("<br>");
                } catch (CertificateException e) {

                }
            }
        }
        return b;
    }

}
