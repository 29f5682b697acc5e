/*
 * Models an EC key structure in ASN.1, with two uses that fill different fields. Parsing, through
 * getInstance or the sequence constructor, reads a two-element sequence into an algorithm
 * identifier and a public-key bit string. Building, through the constructor that takes an OID and
 * two byte arrays, fills the curve OID, the private-key octet string and the public-key bit
 * string. Those are the fields toASN1Object writes. The AlgorithmIdentifier constructor sets only
 * algId and the public key.
 */
package com.dalverio.jce.provider.ecc;

import com.dalverio.jce.provider.asn1.ASN1Encodable;
import com.dalverio.jce.provider.asn1.ASN1EncodableVector;
import com.dalverio.jce.provider.asn1.ASN1InputStream;
import com.dalverio.jce.provider.asn1.ASN1Sequence;
import com.dalverio.jce.provider.asn1.ASN1TaggedObject;
import com.dalverio.jce.provider.asn1.DERBitString;
import com.dalverio.jce.provider.asn1.DEREncodable;
import com.dalverio.jce.provider.asn1.DERInteger;
import com.dalverio.jce.provider.asn1.DERObject;
import com.dalverio.jce.provider.asn1.DERObjectIdentifier;
import com.dalverio.jce.provider.asn1.DEROctetString;
import com.dalverio.jce.provider.asn1.DERSequence;
import com.dalverio.jce.provider.asn1.DERTaggedObject;
import com.dalverio.jce.provider.asn1.x509.AlgorithmIdentifier;

import java.io.IOException;
import java.util.Enumeration;

public class SubjectEcPrivateKeyInfo extends ASN1Encodable
{
    private AlgorithmIdentifier             algId;
    private DERBitString                    pubKeyData;
    private DEROctetString                  priKeyData;
    private DERObjectIdentifier             derOID;
    
    public static SubjectEcPrivateKeyInfo getInstance(
        ASN1TaggedObject    obj,
        boolean             explicit)
    {
        // The tagged object is first turned into a sequence, with the explicit flag choosing how
        // the tag is unwrapped, and then handed to the Object overload.
        return getInstance(ASN1Sequence.getInstance(obj, explicit));
    }
    
    public static SubjectEcPrivateKeyInfo getInstance(
        Object  obj)
    {
        // An existing instance is returned as is and a sequence is parsed; any other type throws
        // IllegalArgumentException naming its class.
        if (obj instanceof SubjectEcPrivateKeyInfo)
        {
            return (SubjectEcPrivateKeyInfo)obj;
        }
        else if (obj instanceof ASN1Sequence)
        {
            return new SubjectEcPrivateKeyInfo((ASN1Sequence)obj);
        }

        throw new IllegalArgumentException("unknown object in factory: " + obj.getClass().getName());
    }

    public SubjectEcPrivateKeyInfo(
        AlgorithmIdentifier     algId,
        DEREncodable            publicKey)
    {
        this.pubKeyData = new DERBitString(publicKey);
        this.algId = algId;
    }
    
    public SubjectEcPrivateKeyInfo(
    		DERObjectIdentifier       algId, 
    		byte[]                    privatekey,
    		byte[]                    publickey
    		)
    {
        pubKeyData = new DERBitString(publickey);
        priKeyData = new DEROctetString(privatekey);
        derOID = algId;
    }
    
    public SubjectEcPrivateKeyInfo(
        ASN1Sequence    seq)
    {
        // The sequence must hold exactly two elements, read in order: the algorithm identifier
        // first, then the public-key bit string.
        if (seq.size() != 2)
        {
            throw new IllegalArgumentException("Bad sequence size: " + seq.size());
        }

        Enumeration             e = seq.getObjects();

        this.algId = AlgorithmIdentifier.getInstance(e.nextElement());
        this.pubKeyData = DERBitString.getInstance(e.nextElement());
    }

    public AlgorithmIdentifier getAlgorithmId()
    {
        return algId;
    }
    
    /**
     * for when the public key is an ASN.1 type.
     */
    public DERObject getPublicKey()
        throws IOException
    {
        // The bit string's bytes are parsed as ASN.1 and the first object read is returned, so
        // this works only when the key bits themselves hold an ASN.1 encoding.
        ASN1InputStream         aIn = new ASN1InputStream(pubKeyData.getBytes());
        
        return aIn.readObject();
    }

    /**
     * for when the public key is raw bits... 
     */
    public DERBitString getPublicKeyData()
    {
        return pubKeyData;
    }
    
    /**
     * SEQUENCE { version INTEGER (1), privateKey OCTET STRING,
     *            [0] curve OID, [1] publicKey BIT STRING }
     */
    public DERObject toASN1Object()
    {
    	ASN1EncodableVector v = new ASN1EncodableVector();

        v.add(new DERInteger(1));
        v.add(priKeyData);
        v.add(new DERTaggedObject(0, derOID));
        v.add(new DERTaggedObject(1, pubKeyData));
        return new DERSequence(v);
    }
}
